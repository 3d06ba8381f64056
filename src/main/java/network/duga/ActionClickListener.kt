package network.duga

import android.view.View

/** обработчик нажатия, вызывающий переданное действие */
class ActionClickListener(val action: () -> Unit) : View.OnClickListener {
    /**
     * Runs the stored action on every click and ignores the view.
     */
    override fun onClick(v: View?) = action()
}
