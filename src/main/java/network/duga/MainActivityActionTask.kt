/*
 * Runs a UI action by mode: 1 navigates to the given target, 0 shows a toast naming the bridges
 * that failed to close, and any other mode opens a settings screen for battery or autostart
 * handling. The settings path builds an ordered intent list and launches the first one the system
 * accepts. If none is accepted, it falls back to a toast telling the user where to look.
 */
package network.duga

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast

fun mainActivityActionTask(activity: MainActivity, action: String, mode: Int) = object : Runnable {
      override fun run() {
        when (mode) {
          1 -> {
            MainActivity.navigateTo(activity, action)
          }
          0 -> {
            Toast.makeText(activity, "Не удалось закрыть часть мостов приложения: $action. Сообщите об этом — часть возможностей будет недоступна.", Toast.LENGTH_LONG).show()
          }
          else -> {
            // экраны настроек перебираются по порядку, открывается первый доступный
            val intents = ArrayList<Intent>()
            if (action == "battery") {
              try { intents.add(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.packageName))) } catch (e: Exception) {}
              intents.add(Intent().setClassName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity").putExtra("package_name", activity.packageName).putExtra("package_label", "Duga"))
              intents.add(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } else if (action == "autostart") {
              // Vendor screens are named by explicit component; on devices without them,
              // startActivity throws and the loop tries the next one.
              intents.add(Intent().setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
              intents.add(Intent().setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"))
              intents.add(Intent().setClassName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"))
              intents.add(Intent().setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"))
            }
            // App details is added for every action, so it is always tried last before the toast.
            intents.add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName)))
            for (intent in intents) {
              // return stops at the first intent that launches; an exception moves on to the next.
              try { intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); activity.startActivity(intent); return } catch (e: Exception) {}
            }
            Toast.makeText(activity, "Откройте Настройки телефона → Приложения → Duga", Toast.LENGTH_LONG).show()
          }
        }
      }
    }
