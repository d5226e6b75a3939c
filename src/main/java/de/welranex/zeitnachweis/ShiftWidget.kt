/*
 * Shows a home-screen widget that displays whether a shift is running and starts or stops one on
 * tap. A tap sends ACTION_TOGGLE back to this provider. onReceive then builds either the finished
 * running shift or a new one, validates it against the stored shifts, and either saves it or shows
 * the error. After that, refresh redraws every placed instance from the store's current state.
 */
package de.welranex.zeitnachweis

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.Toast

/** Home-Screen-Widget: Start/Stop per Tap. */
class ShiftWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        refresh(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Keeps the standard widget broadcasts routed, so onUpdate is still called.
        super.onReceive(context, intent)
        if (intent.action != ACTION_TOGGLE) return
        val store = Store(context)
        val now = System.currentTimeMillis()
        // If a shift is running, it is passed to Calc.finish with now; otherwise a new shift
        // starts at the current minute.
        val result = store.running()?.let { Calc.finish(it, now) }
            ?: Shift(store.newId(), Calc.truncMin(now))
        val error = Calc.validate(result, store.load(), now)
        // A failed validation stores nothing, but the widget is still redrawn afterwards.
        if (error == null) store.upsert(result) else Toast.makeText(context, error, Toast.LENGTH_LONG).show()
        refresh(context)
    }

    companion object {
        private const val ACTION_TOGGLE = "de.welranex.zeitnachweis.WIDGET_TOGGLE"

        fun refresh(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, ShiftWidget::class.java))
            // When no instance is placed, this returns before reading the store.
            if (ids.isEmpty()) return
            val running = Store(context).running() != null
            val views = RemoteViews(context.packageName, R.layout.widget_shift).apply {
                setTextViewText(R.id.widget_status, if (running) "Schicht läuft" else "Keine Schicht läuft")
                setTextViewText(R.id.widget_toggle, if (running) "■ Stop" else "▶ Start")
                setInt(R.id.widget_toggle, "setBackgroundColor",
                    if (running) 0xFFFF5577.toInt() else 0xFF00D4FF.toInt())
            }
            // The intent names this class explicitly, so the tap reaches only this provider;
            // FLAG_IMMUTABLE is accepted on all Android versions that require a mutability flag.
            val toggle = PendingIntent.getBroadcast(
                context, 1, Intent(context, ShiftWidget::class.java).setAction(ACTION_TOGGLE),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.widget_toggle, toggle)
            // Tap auf den Status öffnet die App
            views.setOnClickPendingIntent(R.id.widget_status, PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            // Every instance receives the same views, because the state shown does not depend on
            // the widget id.
            ids.forEach { mgr.updateAppWidget(it, views) }
        }
    }
}
