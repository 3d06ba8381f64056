/*
 * Receives Wi-Fi Direct connection info and mirrors it into shared static fields of WifiDirect.
 * When a group is formed it records ownership, notifies the optional onStatus and onDone
 * callbacks, then schedules two WorkerTask runnables on the main looper; otherwise it only clears
 * groupFormed, leaving groupOwner at its last value.
 */
package network.duga;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class WifiDirectConnectionListener implements WifiP2pManager.ConnectionInfoListener {

	@Override
	public final void onConnectionInfoAvailable(WifiP2pInfo info) {
		// groupFormed is set whenever group formation is reported, and cleared otherwise;
		// groupOwner mirrors whether this device is the group owner.
		if (info.groupFormed) {
			Log.i("DugaWiFiDirect", "группа поднята, владелец=" + info.isGroupOwner);
			WifiDirect.groupFormed = true;
			WifiDirect.groupOwner = info.isGroupOwner;
			// Each callback is read into a local and null-checked, so either may be unset;
			// onStatus receives its message before onDone runs.
			Function1 onStatus = WifiDirect.onStatus;
			if (onStatus != null) onStatus.invoke(
					info.isGroupOwner ? "связь установлена (вы главный)" : "связь установлена"
			);
			Function0 onDone = WifiDirect.onDone;
			if (onDone != null) onDone.invoke();
			// Both tasks are posted on every formed-group callback, with arguments 8 and 9 after
			// 1500 ms and 4000 ms, so a repeated callback queues them again.
			new Handler(Looper.getMainLooper()).postDelayed(new WorkerTask(8), 1500);
			new Handler(Looper.getMainLooper()).postDelayed(new WorkerTask(9), 4000);
		} else {
			WifiDirect.groupFormed = false;
		}
	}
}
