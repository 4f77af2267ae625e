/*
 * Schedules a one-shot sleep alarm from the hours and minutes strings inherited from
 * TimerDialogBase, with a default value of 0 and the sleep_in title. setSleepTimer turns the two
 * strings into a delay and sets an RTC_WAKEUP broadcast for MyApplication.SLEEP_TIMER_ACTION. It
 * then records the fire time in MyApplication.sleepTimer, hides the player's horizontal menu, and
 * dismisses the dialog.
 */
package app.subtitles.download;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;
import com.mp.videoplayer.video.activity.VideoPlayActivity;

import java.util.Calendar;

public class SleepTimerDialog extends TimerDialogBase {

  public SleepTimerDialog() {
    super();
  }

  @Override public int getDefaultValue() {
    return 0;
  }

  @Override public int getTitleRes() {
    return R.string.sleep_in;
  }

  @Override public void setSleepTimer(Activity activity) {
    long minute = 0, hour = 0, sum = 0; // in micro seconds

    // An empty field counts as zero. Any other non-numeric text makes Long.parseLong throw.
    if (!this.hours.equals("")) {
      hour = Long.parseLong(this.hours) * 3600L * 1000000L;
    }

    if (!this.minutes.equals("")) {
      minute = Long.parseLong(this.minutes) * 60 * 1000000L;
    }

    sum = hour + minute;
    // Dividing by 1000 turns the microsecond sum into milliseconds. For example, 1 hour and 30
    // minutes give 5,400,000,000 microseconds, which become 5,400,000 ms.
    sum = sum / 1000;

    // A delay of 24 hours or more schedules nothing, but the dialog is still dismissed.
    if (sum < (24 * 60 * 60 * 1000L)) { // less than 24 hours

      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(Calendar.getInstance().getTimeInMillis() + (sum));

      // Zeroing the seconds moves the fire time back to the start of its minute, so the alarm can
      // fire up to a minute before the full delay.
      calendar.set(Calendar.SECOND, 0);

      AlarmManager mAlarmManager =
              (AlarmManager) MyApplication.AppState.getSystemService(Context.ALARM_SERVICE);

      String CLOCK_WIDGET_UPDATE = MyApplication.SLEEP_TIMER_ACTION;
      Intent intent = new Intent(CLOCK_WIDGET_UPDATE);

      // Request code 0 with the same action gives the same PendingIntent each time, so a new set
      // replaces any earlier sleep alarm.
      PendingIntent mAlarmSender =
              PendingIntent.getBroadcast(MyApplication.AppState, 0, intent,
                      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      mAlarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), mAlarmSender);

      MyApplication.sleepTimer=calendar;
      ((VideoPlayActivity) activity).showHorizontalMenu(false);
    }
    this.dismiss();

  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootDialogView = super.onCreateView(inflater, container, savedInstanceState);
    timerType = 4;

    return rootDialogView;
  }
}
