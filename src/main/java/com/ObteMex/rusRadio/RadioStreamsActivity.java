/*
 * Runs a one-screen internet radio player. onCreate fills a text box with a fixed programme
 * listing for the current weekday, builds an HTTP radio for a stream address, and connects a
 * play/stop image, a persistent notification and phone-call handling to it. The playing flag is
 * the shared state: toggle flips it, swaps the button image, rebuilds the notification and starts
 * or pauses the radio, and the call listener reads it to choose the volume. Notification buttons
 * send broadcasts that the two registered receivers turn back into toggle or an exit.
 */
package com.ObteMex.rusRadio;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mosteknoloji.radiostreams.core.radio.HTTPRadio;
import com.mosteknoloji.radiostreams.core.radio.Radio;

import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;

public class RadioStreamsActivity extends Activity 
{
 public int loop=0;
 public String[] tmp_sched= new String[4];
 public Radio radio;
 public PhoneStateListener psl;
 
 public TelephonyManager TelephonyMgr ;

 public ImageView play;
 
 /**
  * Whether the user has started the stream. The notification's action label and the call
  * listener's volume choice both read it, so it must be updated before they run.
  */
 public boolean playing=false;
 
 /**
  * Last created activity, set in onCreate and returned by getInstace; it stays null until the
  * first onCreate.
  */
 public static RadioStreamsActivity ins;
 public Thread thrd;
 
 public Notification.Builder builder;
 public Notification notification;
 public NotificationManager noti;
  
 /**
  * pIntent and tIntent fire the close and toggle broadcasts from the notification buttons.
  * contentIntent reopens this activity when the notification body is tapped.
  */
 public PendingIntent pIntent,tIntent,contentIntent;
 public String cshow,times;
 public EditText sched;
 public Calendar calendar ;
 
 public int day ;
 
 
/**
 * Handles the notification's Exit button: it pauses the stream, removes notification 1990 and
 * closes the activity, the same steps as the Exit menu item.
 */
BroadcastReceiver mReceiver = new BroadcastReceiver() {
     @Override
     public void onReceive(Context c, Intent i) 
     {
    	 radio_pause();
    	 noti.cancel(1990);
         finish();
     }
};
 
/**
 * Handles the notification's Play/Stop button by running the same toggle as the on-screen image.
 */
BroadcastReceiver Toggle = new BroadcastReceiver() {
     @Override
     public void onReceive(Context c, Intent i) 
     {
    	toggle();
     }
};
 
 
@Override
public void onCreate(Bundle savedInstanceState)
{
super.onCreate(savedInstanceState);
setContentView(R.layout.main);

IntentFilter intentFilter = new IntentFilter("android.intent.CLOSE_ACTIVITY");
registerReceiver(mReceiver, intentFilter);
Intent close = new Intent("android.intent.CLOSE_ACTIVITY");
// The action strings here must match the IntentFilters registered just above, or the notification
// buttons would reach no receiver.
pIntent = PendingIntent.getBroadcast(getBaseContext(), 0, close, 0);

IntentFilter togglefilter = new IntentFilter("android.intent.TOGGLE");
registerReceiver(Toggle, togglefilter);
Intent toggle = new Intent("android.intent.TOGGLE");
tIntent = PendingIntent.getBroadcast(getBaseContext(), 0, toggle, 0);


// MAIN plus LAUNCHER makes tapping the notification open the activity the same way a launcher tap
// would.
Intent returnintent = new Intent(this,RadioStreamsActivity.class);
returnintent.setAction(Intent.ACTION_MAIN);
returnintent.addCategory(Intent.CATEGORY_LAUNCHER);
contentIntent = PendingIntent.getActivity(this,0,returnintent,0);

sched=(EditText)findViewById(R.id.editText1);
sched.setTextColor(Color.WHITE);

// The buffering label stays hidden until toggle shows it, and radio_play hides it again once
// play() returns.
buffering=(TextView) findViewById(R.id.textView2);
buffering.setVisibility(View.GONE);

calendar = Calendar.getInstance();
// The weekday is read once, in the device's default time zone, so the listing does not change if
// the screen stays open past midnight.
day = calendar.get(Calendar.DAY_OF_WEEK);

// Each case replaces the whole text with one day's listing. No default is needed because
// DAY_OF_WEEK only yields the seven Calendar day constants.
switch (day)
{
case Calendar.SUNDAY:
	sched.setText("00:00 - 07:00\n"
			+ "Трансляция возобновится в 7:00."
			+ "\n\n07:00 - 08:00\n"
			+ "Утренний полёт."
			+ "\n\n08:00 - 08:30\n"
			+ "Утренний полёт."
			+ "\n\n08:30 - 08:35\n"
			+ "Дорожная проза."
			+ "\n\n08:35 - 09:00\n"
			+ "Утренний полёт."
			+ "\n\n09:00 - 10:00\n"
			+ "Колесо обозрения."
			+ "\n\n10:00 - 12:00\n"
			+ "Время Романовой."
			+ "\n\n12:00 - 14:00\n"
			+ "ПМ."
			+ "\n\n14:00 - 15:00\n"
			+ "Вопрос ребром."
			+ "\n\n15:00 - 16:00\n"
			+ "101-й км."
			+ "\n\n16:00 - 16:30\n"
			+ "Картина маслом."
			+ "\n\n16:30 - 16:35\n"
			+ "Стоп-кадр."
			+ "\n\n16:35 - 17:30\n"
			+ "Шестая передача."
			+ "\n\n17:30 - 17:35\n"
			+ "Дорожная проза."
			+ "\n\n17:35 - 17:40\n"
			+ "Факультет."
			+ "\n\n17:40 - 18:00\n"
			+ "Шестая передача."
			+ "\n\n18:00 - 18:30\n"
			+ "Шестая передача."
			+ "\n\n18:30 - 18:35\n"
			+ "Музыкальные новости."
			+ "\n\n18:35 - 19:05\n"
			+ "Шестая передача."
			+ "\n\n19:00 - 00:00\n"
			+ "Трансляция возобновится в 7:00.");
	break;

case Calendar.MONDAY:
	sched.setText("00:00 - 07:00\n"
			+ "Трансляция возобновится в 7:00."
			+ "\n\n07:00 - 08:00\n"
			+ "Утренний полёт."
			+ "\n\n08:00 - 08:30\n"
			+ "Утренний полёт."
			+ "\n\n08:30 - 08:35\n"
			+ "Дорожная проза."
			+ "\n\n08:35 - 09:00\n"
			+ "Утренний полёт."
			+ "\n\n09:00 - 10:00\n"
			+ "Колесо обозрения."
			+ "\n\n10:00 - 12:00\n"
			+ "Время Романовой."
			+ "\n\n12:00 - 13:00\n"
			+ "ПМ."
			+ "\n\n13:00 - 13:30\n"
			+ "ПМ."
			+ "\n\n13:35 - 14:00\n"
			+ "ПМ."
			+ "\n\n14:00 - 15:00\n"
			+ "Детали."
			+ "\n\n15:00 - 15:15\n"
			+ "Картина маслом."
			+ "\n\n15:15 - 15:20\n"
			+ "Полный вперед."
			+ "\n\n15:20 - 16:00\n"
			+ "Картина маслом."
			+ "\n\n16:00 - 16:20\n"
			+ "Картина маслом."
			+ "\n\n16:20 - 16:40\n"
			+ "Раз и навсегда."
			+ "\n\n16:40 - 17:00\n"
			+ "Картина маслом."
			+ "\n\n17:00 - 17:30\n"
			+ "Шестая передача."
			+ "\n\n17:30 - 17:35\n"
			+ "Дорожная проза."
			+ "\n\n17:35 - 18:00\n"
			+ "Шестая передача."
			+ "\n\n18:00 - 19:00\n"
			+ "Шестая передача."
			+ "\n\n19:00 - 00:00\n"
			+ "Трансляция возобновится в 7:00.");
	break;

case Calendar.TUESDAY:
	sched.setText("00:00 - 07:00\n"
			+ "Трансляция возобновится в 7:00."
			+ "\n\n07:00 - 08:00\n"
			+ "Утренний полёт."
			+ "\n\n08:00 - 08:30\n"
			+ "Утренний полёт."
			+ "\n\n08:30 - 08:35\n"
			+ "Дорожная проза."
			+ "\n\n08:35 - 09:00\n"
			+ "Утренний полёт."
			+ "\n\n09:00 - 10:00\n"
			+ "Аналитика и комментарии."
			+ "\n\n10:00 - 12:00\n"
			+ "Музыкальная программа."
			+ "\n\n12:00 - 14:00\n"
			+ "ПМ."
			+ "\n\n14:00 - 15:00\n"
			+ " Тема дня."
			+ "\n\n15:00 - 16:00\n"
			+ "101-й км."
			+ "\n\n16:00 - 16:30\n"
			+ "Картина маслом."
			+ "\n\n16:30 - 16:40\n"
			+ "Весь этот спорт."
			+ "\n\n16:40 - 17:00\n"
			+ "Картина маслом."
			+ "\n\n17:00 - 17:30\n"
			+ "Шестая передача."
			+ "\n\n17:30 - 17:35\n"
			+ "Дорожная проза."
			+ "\n\n17:35 - 18:00\n"
			+ "Шестая передача."
			+ "\n\n18:00 - 19:00\n"
			+ "Шестая передача."
			+ "\n\n19:00 - 00:00\n"
			+ "Трансляция возобновится в 7:00.");
	break;

case Calendar.WEDNESDAY:
	sched.setText("00:00 - 07:00\n"
			+ "Трансляция возобновится в 7:00."
			+ "\n\n07:00 - 08:00\n"
			+ "Утренний полёт."
			+ "\n\n08:00 - 08:30\n"
			+ "Утренний полёт."
			+ "\n\n08:30 - 08:35\n"
			+ "Дорожная проза."
			+ "\n\n08:35 - 09:00\n"
			+ "Утренний полёт."
			+ "\n\n09:00 - 10:00\n"
			+ "Колесо обозрения."
			+ "\n\n10:00 - 10:30\n"
			+ "Музыкальная программа."
			+ "\n\n10:30 - 10:35\n"
			+ "Дресс-код."
			+ "\n\n10:35 - 12:00\n"
			+ "Музыкальная программа."
			+ "\n\n12:00 - 13:00\n"
			+ "ПМ."
			+ "\n\n13:00 - 13:30\n"
			+ "ПМ."
			+ "\n\n13:30 - 13:35\n"
			+ "Час Мендельсона."
			+ "\n\n13:35 - 14:00\n"
			+ "ПМ."
			+ "\n\n14:00 - 15:00\n"
			+ "Детали."
			+ "\n\n15:00 - 15:15\n"
			+ "Картина маслом."
			+ "\n\n15:15 - 15:25\n"
			+ "Время служить."
			+ "\n\n15:25 - 16:00\n"
			+ "Картина маслом."
			+ "\n\n16:00 - 17:00\n"
			+ "Гостиный двор."
			+ "\n\n17:00 - 17:30\n"
			+ "Шестая передача."
			+ "\n\n17:30 - 17:35\n"
			+ "Дорожная проза."
			+ "\n\n17:35 - 18:00\n"
			+ "Шестая передача."
			+ "\n\n18:00 - 18:30\n"
			+ "Шестая передача."
			+ "\n\n18:30 - 18:35\n"
			+ "Музыкальные новости."
			+ "\n\n18:35 - 19:00\n"
			+ "Шестая передача."
			+ "\n\n19:00 - 00:00\n"
			+ "Трансляция возобновится в 7:00.");
	break;

case Calendar.THURSDAY:
	sched.setText("00:00 - 07:00\n"
			+ "Трансляция возобновится в 7:00."
			+ "\n\n07:00 - 08:00\n"
			+ "Утренний Прилёт"
			+ "\n\n08:00 - 08:30\n"
			+ "Утренний Прилёт"
			+ "\n\n08:30 - 08:35\n"
			+ "Дорожная проза"
			+ "\n\n08:35 - 09:00\n"
			+ "Утренний Прилёт"
			+ "\n\n09:00 - 10:00\n"
			+ "Колесо обозрения"
			+ "\n\n10:00 - 12:00\n"
			+ "Музыкальная программа"
			+ "\n\n12:00 - 14:00\n"
			+ "ПМ"
			+ "\n\n14:00 - 15:00\n"
			+ "Без выгоды"
			+ "\n\n15:00 - 16:00\n"
			+ "101-й км"
			+ "\n\n16:00 - 17:00\n"
			+ "Социальная Сеть"
			+ "\n\n17:00 - 17:30\n"
			+ "Хит-парадио"
			+ "\n\n17:30 - 17:35\n"
			+ "Дорожная проза"
			+ "\n\n17:35 - 18:00\n"
			+ "Хит-парадио"
			+ "\n\n18:00 - 19:00\n"
			+ "Хит-парадио"
			+ "\n\n19:00 - 00:00\n"
			+ "Трансляция возобновится в 7:00.");
	break;

case Calendar.FRIDAY:
	sched.setText("00:00 - 07:00\n"
			+ "Трансляция возобновится в 7:00."
			+ "\n\n07:00 - 10:00\n"
			+ "Mузыкальная пятница."
			+ "\n\n10:00 - 11:00\n"
			+ "Персона Грата."
			+ "\n\n11:00 - 14:00\n"
			+ "Идеальный выходной."
			+ "\n\n13:10 - 13:15\n"
			+ "Дресс-код."
			+ "\n\n14:00 - 15:00\n"
			+ "Музыкальная чайхана."
			+ "\n\n15:00 - 17:00\n"
			+ "Город Диско."
			+ "\n\n17:00 - 19:00\n"
			+ "Клубная зона."
			+ "\n\n19:00 - 00:00\n"
			+ "Трансляция возобновится в 7:00.");
	break;

case Calendar.SATURDAY:
	sched.setText("00:00 - 07:00\n"
			+ "Трансляция возобновится в 7:00."
			+ "\n\n08:00 - 10:00\n"
			+ "Субботняя музыкальная программа."
			+ "\n\n10:00 - 10:05\n"
			+ "Факультет."
			+ "\n\n10:05 - 11:00\n"
			+ "Субботняя музыкальная программа."
			+ "\n\n11:00 - 12:00\n"
			+ "Час премьер."
			+ "\n\n12:00 - 14:00\n"
			+ "В нерабочий полдень."
			+ "\n\n14:01 - 19:00\n"
			+ "Субботний вечер."
			+ "\n\n16:10 - 16:15\n"
			+ "Полный вперед."
			+ "\n\n16:15 - 19:00\n"
			+ "Субботний вечер."
			+ "\n\n19:00 - 00:00\n"
			+ "Трансляция возобновится в 7:00.");
	break;
}

// Mute the stream while a call is ringing or active
TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
// The listener stays registered from the end of onCreate until onDestroy removes it with
// LISTEN_NONE.
psl = new PhoneStateListener() {
	@Override
	public void onCallStateChanged(int state, String incomingNumber) 
	{
		switch (state) 
		{
			// When the call ends, full volume returns only if the user was playing. Otherwise the
			// volume is held at 0.
			case TelephonyManager.CALL_STATE_IDLE:
				if (playing) 
				{
					radio.setVolume(1);
				} 
				else 
				{
					radio.setVolume(0);
				}
			break;
	
			// Ringing falls through to the off-hook case, so both silence a playing stream. The
			// stream is muted rather than paused, so it keeps running and is heard again at idle.
			case TelephonyManager.CALL_STATE_OFFHOOK:
			case TelephonyManager.CALL_STATE_RINGING:
				if (playing) 
				{
					radio.setVolume(0);
				}
			break;
			}
		}

	};
	
super.onCreate(savedInstanceState);
ins=this;


try 
{
	// A "stream.url" system property, if set, replaces the built-in stream address.
	this.radio = new HTTPRadio(new URI(System.getProperty("stream.url", "http://203.0.113.10:80/891fm")));
} 
catch (ProtocolException e) 
{
	e.printStackTrace();
} 
catch (URISyntaxException e) 
{
	e.printStackTrace();
}
setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
// Makes the hardware volume keys adjust the music stream that the radio plays on, not the ringer.
setVolumeControlStream(AudioManager.STREAM_MUSIC);

play = (ImageView) findViewById(R.id.imageView1);
play.setOnClickListener(new View.OnClickListener() 
{
@Override
public void onClick(View v) 
{
toggle();
}
});

// The volume starts at full, but nothing is heard until toggle calls radio_play, because playing
// starts false.
radio.setVolume(1.f);
// playing is still false here, so the first notification offers Play.
show_noti();
// The call listener is attached last, once radio and playing are ready for its callbacks.
TelephonyMgr.listen(psl, PhoneStateListener.LISTEN_CALL_STATE);
}


/**
 * Gives other code the activity stored in ins, or null if none has been created yet.
 */
public static RadioStreamsActivity getInstace() 
{
return ins;
}

/**
 * Builds a new notification on each call and posts it under id 1990, so it replaces the previous
 * one and its first action matches the current playing value. Every other method refers to the
 * notification by that same id.
 */
public void show_noti()
{
builder = new Notification.Builder(this);
builder.setSmallIcon(R.drawable.ic_launcher);
builder.setTicker("89.1FM");
builder.setContentTitle(times);
builder.setContentText(cshow);
builder.setAutoCancel(true);
// Ongoing keeps it from being swiped away, so the Exit action or the exit paths below are how it
// disappears.
builder.setOngoing(true);
builder.setContentIntent(contentIntent);
if (playing) 
{
builder.addAction(R.drawable.stop, "Stop", tIntent);
} 
else 
{
builder.addAction(R.drawable.play, "Play", tIntent);
}
builder.addAction(R.drawable.x, "Exit", pIntent);
noti = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
noti.notify(1990, builder.build());
}
 
/**
 * Flips between playing and stopped. In each branch playing changes before show_noti, so a stop
 * leaves a Play button and a start leaves a Stop button. Starting shows the buffering label before
 * radio_play hides it again.
 */
public void toggle() 
{
if (playing) 
{
playing = false;
play.setImageResource(R.drawable.toggle_off_200);
show_noti();
radio_pause();
} 
else 
{
playing = true;
buffering.setVisibility(View.VISIBLE);
play.setImageResource(R.drawable.toggle_on_200);
show_noti();
radio_play();
// Resets the volume to full in case the call listener had set it to 0.
radio.setVolume(1);
}
}

/**
 * Removes the notification, stops the stream and undoes every registration onCreate made: both
 * broadcast receivers and the phone-state listener.
 */
@Override
public void onDestroy()
{
super.onDestroy();
finish();
// Removes the notification so its Play/Stop and Exit actions do not outlive the activity, and stops
// the stream, which no control could stop afterwards.
noti.cancel(1990);
radio_pause();
// These unregister calls pair with the registerReceiver calls in onCreate.
unregisterReceiver(mReceiver);
unregisterReceiver(Toggle);
TelephonyMgr.listen(psl, PhoneStateListener.LISTEN_NONE);
}

@Override
public boolean onCreateOptionsMenu(Menu menu)
{
MenuInflater inflater = getMenuInflater();
inflater.inflate(R.layout.menu, menu);
return true;
}

/**
 * The Exit item takes the same pause, cancel and finish steps as the close broadcast. Other items
 * go to the default handling.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item)
{
switch (item.getItemId())
{
case R.id.exit:
	radio_pause();
	noti.cancel(1990);
	finish();
	return true;
default: 
	return super.onOptionsItemSelected(item);
	}
}

/**
 * Pauses the radio built in onCreate. toggle, both exit paths and onDestroy all call it.
 */
public void radio_pause()
{
	radio.pause();
}

/**
 * The "buffering" label, looked up in onCreate and shown only while a start is in progress.
 */
public TextView buffering;

/**
 * Posts the start of playback to a Handler with a 5 ms delay, so the current call, such as a
 * click, returns first. play() then runs on the handler's thread, and the buffering label is
 * hidden after it returns.
 */
public void radio_play()
{
	new Handler().postDelayed(new Runnable() 
	{
		@Override
		public void run() 
		{
			radio.play();
			buffering.setVisibility(View.GONE);
		}
	}, 5);
}

}
