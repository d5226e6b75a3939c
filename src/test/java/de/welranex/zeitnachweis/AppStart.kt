package de.welranex.zeitnachweis

import android.appwidget.AppWidgetManager
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host Robolectric the way its users do: the launcher opens MainActivity and
 * the widget is placed on the home screen. Prints the texts that both show.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("de.welranex.zeitnachweis", MainActivity::class.java.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val widgets = shadowOf(AppWidgetManager.getInstance(activity))
        val widget = widgets.getViewFor(widgets.createWidget(ShiftWidget::class.java, R.layout.widget_shift))
        println("== App\n" + activity.window.decorView.texts().joinToString("\n"))
        println("== Widget\n" + widget.texts().joinToString("\n"))
    }
}
