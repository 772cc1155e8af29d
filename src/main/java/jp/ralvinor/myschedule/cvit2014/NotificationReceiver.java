/*
 * Turns a session-start alarm broadcast into a status-bar notification. The notification plays the
 * default sound and vibration and, when tapped, opens AlertShowActivity for that session. The
 * session ID from the broadcast is used both as the activity's extra and as the notification ID,
 * so a later alarm for the same session replaces the earlier notification.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

/**
 * 登録したセッションの開始時刻10分前に表示するアラーム処理
 * @access public
 */
public class NotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Read again from preferences on every broadcast, before any of the resource conversions
		// below.
		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(ctx);
		// Notificationを生成
		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(ResourceConverter.convertId(R.drawable.bell), ctx.getString(ResourceConverter.convertId(R.string.ja_ItWillBeStartSessionAfterTenMinutes)), System.currentTimeMillis());
		Intent newIntent = new Intent(ctx, AlertShowActivity.class);
		// セッション開始10分前のアラームからの起動の場合、引数に必ずセッションIDが含まれる
		int sessionId = ResourceConverter.convertId(R.string.ja_app_name);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			sessionId = extras.getInt("sessionId");
		}
		// Android ignores extras when it matches PendingIntents, and every one here uses request
		// code 0. The data URI is what can keep the intents of different sessions apart.
		newIntent.setData(Common.makeUri(sessionId));
		newIntent.putExtra("sessionId", sessionId);
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, newIntent, 0);
		// Notificationの表示
		notification.setLatestEventInfo(ctx.getApplicationContext(), ctx.getString(ResourceConverter.convertId(R.string.ja_app_name)), ctx.getString(ResourceConverter.convertId(R.string.ja_ItWillBeStartSessionAfterTenMinutes)), contentIntent);
		//音とバイブ情報を追加
		notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		// This plain assignment replaces any flags already set. Auto-cancel removes the
		// notification once it is tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		// IDはセッションIDを設定
		notificationManager.notify(sessionId, notification);
	}
}
