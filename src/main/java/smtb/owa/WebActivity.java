/*
 * Drives an embedded WebView through one web-mail task (sending or saving a mail, adding
 * attachments, editing calendar entries, contacts, options or folders) and finishes when the task
 * is done. The caller picks the task by setting OwaHelper.currentPage and OwaHelper.currentPageUrl
 * before starting the activity. Each load goes through loadUrlForState, which records the next
 * state in the shared OwaHelper.currentPage, so onPageFinished can move to the next step by
 * injecting JavaScript built by JsBridge. JsBridge calls back into setToolbarItemVisible,
 * setResultAndStop and showWebView to change the toolbar, end the activity or reveal the page.
 * File picking and contact picking return through onActivityResult with request codes
 * PICK_FROM_FILE and 3.
 */
package smtb.owa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import smtb.owa.OwaHelper.PageType;

/**
 * Toolbar buttons come in pairs: an icon-only view and a second view ending in 2, and both halves
 * of a pair are always shown or hidden together. The layout resources decide which half is
 * visible.
 */
@SuppressWarnings("deprecation")
public class WebActivity extends Activity {

	private final String tag = this.getClass().getSimpleName();
	/**
	 * Aliases of this, so the anonymous listeners and Runnables below can reach the activity
	 * without a qualified this.
	 */
	private final Context context = this;
	private final WebActivity activity = this;

	/**
	 * Created while the activity is being constructed, so every Runnable posted to it runs on the
	 * main thread.
	 */
	private final Handler handler = new Handler();
	private final JsBridge bridge = new JsBridge(this);
	/**
	 * Only one of these two upload callbacks is pending at a time. Whichever one is set must be
	 * given a value, possibly null, exactly once before it is replaced or dropped.
	 */
	private ValueCallback<Uri> fileCallback;
	private ValueCallback<Uri[]> fileCallbacks;
	/**
	 * When true, onReceivedTitle replaces the activity title with the page title. onCreate sets it
	 * only for contact and calendar pages.
	 */
	private Boolean customTitle = false;
	/**
	 * Set when the file chooser opens and cleared when the attach tab finishes loading. The
	 * five-second check in onPageFinished reads it to tell whether the chooser ever appeared.
	 */
	private boolean attachWaiting = false;
	private boolean inviteVisible = false;
	/**
	 * Counts toolbar items made visible. Only the -1 reset in setToolbarItemVisible lowers it, and
	 * updateToolbar uses it to pick the tab layout orientation.
	 */
	private int toolbarCount = 0;
	private Button addDeviceTextButton, calendarFolderButton2, dateButton2,
			deleteButton2, newApptButton2, newMailButton2, saveButton2,	sendUpdateButton2;
	private ImageButton addDeviceButton, backButton, backButton2,
			calendarFolderButton, dateButton, deleteButton, newApptButton,
			newMailButton, saveButton, sendUpdateButton, leftButton,
			rightButton, leftButton2, rightButton2;
	private MultiAutoCompleteTextView toText;
	private ProgressBar progress;
	private RelativeLayout belowLayout, inviteLayout;
	private HorizontalScrollView toolbar, toolbarText;
	private WebView webView;
	/**
	 * Date currently selected in the calendar. The month is 0-based as in java.util.Calendar, and
	 * onCreate starts it at today.
	 */
	private int year, month, day;
	/**
	 * Host and certificate identity of the last SSL error the user accepted; static, so it
	 * outlives this activity and is shared by every instance and by MessageActivity.
	 */
	static String approvedSslKey;

	/**
	 * Builds "host|certificate-id" for an SSL error. The id is the certificate's text form plus
	 * its validity dates. From Android Q on, when an X.509 form is available, the Base64 of its
	 * encoded bytes replaces it, and an encoding failure keeps the text form. With no certificate
	 * the id is the string "null".
	 */
	@SuppressLint("NewApi")
	static String sslErrorKey(SslError error) {
		SslCertificate cert = error.getCertificate();
		String id = String.valueOf(cert);
		if (cert != null) {
			id = cert.toString() + cert.getValidNotBeforeDate() + cert.getValidNotAfterDate();
			if (OwaHelper.isSdkAtLeast(Build.VERSION_CODES.Q) && cert.getX509Certificate() != null) {
				try {
					id = Base64.encodeToString(cert.getX509Certificate().getEncoded(), Base64.NO_WRAP);
				} catch (Exception ignored) {
				}
			}
		}
		// The host is part of the key, so accepting one server's certificate does not carry over
		// to another host that presents the same certificate.
		return Uri.parse(error.getUrl()).getHost() + "|" + id;
	}

	// CALLBACKS

    private final WebViewClient webViewClient = new WebViewClient() {

		// Drives the page state machine: every finished load is dispatched on the state stored by
		// the loadUrlForState call that started it.
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			OwaHelper.logDebug(tag, "onPageStarted."
					+ OwaHelper.currentPage.toString() + ":" + url);
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			OwaHelper.logDebug(tag, "onPageFinished."
					+ OwaHelper.currentPage.toString() + ":" + url);
			// Each case either injects the next JavaScript step together with its follow-up state
			// or finishes the activity. States not listed, NONE among them, only hide the progress
			// bar.
			switch (OwaHelper.currentPage) {
			case NEW_MAIL:
			// Closing the attachment tab leads into the same send step as a plain new mail. Both
			// click the send link and move to NEW_MAIL_SENT, whose result check ends the chain
			// with state NONE.
			case NEW_MAIL_ATTCH_CLOSETAB:
				loadUrlForState(PageType.NEW_MAIL_SENT, bridge
						.cmdNewMail(context, "lnkHdrsend"));
				break;
			// A saved draft takes two loads: clicking save leads to NEW_MAIL_SAVED, and the load
			// after that finishes the activity.
			case NEW_MAIL_SAVE:
				loadUrlForState(PageType.NEW_MAIL_SAVED, bridge.cmdNewMail(
						context, "lnkHdrsave"));
				break;
			case NEW_MAIL_SAVED:
				stopActivity("NEW_MAIL_SAVED");
				break;
			case NEW_MAIL_SENT:
				loadUrlForState(PageType.NONE, bridge.checkSendMailResult());
				break;

			// The calendar keeps its state, so every later finished load on the calendar page
			// reapplies the month view and the frame removal.
			case CALENDAR:
				loadUrlForState(PageType.CALENDAR,
						bridge.addMonthView() + bridge.removeFrame(true));
				break;

			case FOLDER_CONTACT:
				loadUrlForState(PageType.FOLDER_CONTACT,
						bridge.removeFrame(false));
				break;
			case CONTACT:
				loadUrlForState(PageType.CONTACT, bridge.removeFrame(false));
				break;
			case OPTIONS:
				loadUrlForState(PageType.OPTIONS, bridge.removeFrame(false));
				break;
			case MANAGE_FOLDERS:
				loadUrlForState(PageType.MANAGE_FOLDERS,
						bridge.removeFrame(false));
				break;

			case CALENDAR_SAVE:
				stopActivity("SAVE_CALENDAR");
				break;
			// The addresses typed in the invite field are added to the address book before the
			// invite is sent with them. The load after that, in CALENDAR_INVITE_SEND, finishes the
			// activity.
			case CALENDAR_INVITE:
				final String to = toText.getText().toString();
				AccountSettings.addAddressBookEntries(to);
				loadUrlForState(PageType.CALENDAR_INVITE_SEND,
						bridge.calendarInviteSend(to));
				break;
			case CALENDAR_SEND_UPADTE:
				stopActivity("CALENDAR_SEND_UPADTE");
				break;
			case CALENDAR_INVITE_SEND:
				stopActivity("CALENDAR_INVITE_SEND");
				break;
			case CALENDAR_DELETE:
				stopActivity("CALENDAR_DELETE");
				break;

			case SAVE_OPTIONS:
				stopActivity("SAVE_OPTIONS");
				break;

			// The flag is cleared before the file input is clicked. If openFileChooser does not
			// set it again within 5000 ms, the upload counts as failed and the attach tab is
			// closed, which continues into the send step.
			case NEW_MAIL_ATTCH_TAB:
				attachWaiting = false;
				handler.postDelayed(new Runnable() {
					public void run() {
						if (attachWaiting)
							return;
						OwaHelper.attachFailed = true;
						OwaHelper.showMessage(activity,
								OwaHelper.MessageType.TOAST,
								getString(R.string.upload_missing));
						loadUrlForState(PageType.NEW_MAIL_ATTCH_CLOSETAB,
								"javascript:onClkTb('done');");
					}
				}, 5000);
				// Clicking the hidden file input makes the WebView call onShowFileChooser, which
				// opens the system picker.
				loadUrlForState(
						PageType.NEW_MAIL_ATTCH_TAB,
						"javascript:attach=document.getElementById('attach');if (attach!=undefined) attach.click();");
				break;
			// Reached after the picked file's form was submitted from onActivityResult. The dialog
			// then offers another attachment or closes the tab.
			case NEW_MAIL_ATTCH_ADD:
				promptForMoreAttach();
				break;
			// First attachment step: opening the attach tab leads to NEW_MAIL_ATTCH_TAB above.
			case NEW_MAIL_ATTCH:
				loadUrlForState(PageType.NEW_MAIL_ATTCH_TAB, "javascript:onClkTb('attachfile');");
				break;

			default:
			}
			progress.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			OwaHelper.logDebug(tag, "onReceivedError:" + description);
			OwaHelper.showMessage(activity, OwaHelper.MessageType.TOAST,
					description);
			progress.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onReceivedSslError(WebView view,
				final SslErrorHandler sslHandler, SslError error) {
			OwaHelper.logDebug(tag, "onReceivedSslError.proceed");
			// The key is computed before the dialog is built, so the "yes" listener stores exactly
			// the host and certificate the user was shown.
			final String sslKey = sslErrorKey(error);
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						approvedSslKey = sslKey;
						sslHandler.proceed();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						sslHandler.cancel();
						break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getString(R.string.app_name));
			builder.setMessage(context.getString(R.string.ssl_error));
			builder.setPositiveButton(context.getString(R.string.yes),
					dialogClickListener);
			builder.setNegativeButton(context.getString(R.string.no),
					dialogClickListener);
			builder.setCancelable(false);
			AlertDialog alert = builder.create();
			// Proceeds without asking only when an earlier "yes" accepted this key exactly; any
			// other host or certificate shows the dialog again. The dialog
			// cannot be dismissed without a button, so the handler is always either proceeded or
			// cancelled.
			if (sslKey.equals(approvedSslKey)) {
				sslHandler.proceed();
			} else {
				alert.show();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			OwaHelper.logDebug(tag, "shouldOverrideUrlLoading:" + url);
			// Only redirect links that carry a URL= parameter are opened outside. Example:
			// "...redir...URL=abc%20def&x=1" splits after "URL=" into "abc%20def&x=1", the part
			// before the first "&" is "abc%20def", and that is passed to OwaHelper.urlDecode.
			if (url.contains("redir")) {
				if (url.contains("URL=")) {
					String targetUrl = "";
					try {
						// With nothing after "URL=", split drops the trailing empty piece and
						// params[1] throws. The catch then leaves targetUrl empty.
						String[] params = url.split("URL=");
						String[] parts = params[1].split("&");
						targetUrl = parts[0];
						targetUrl = OwaHelper.urlDecode(targetUrl);
					} catch (Exception ignored) {
					}

					// The target is opened in another app with ACTION_VIEW. If no app accepts it,
					// startActivity throws and the WebView loads the link itself.
					if (targetUrl.length() > 0) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(targetUrl));
						try {
							startActivity(intent);
							return true;
						} catch (Exception ignored) {
						}
					}
				}
			}
			// false lets the WebView load the URL normally.
			return false;
		}
	};

	// CALLBACKS

	private final WebChromeClient chromeClient = new WebChromeClient() {

		// select file
		@SuppressLint("NewApi")
		void openFileChooser(ValueCallback<Uri> uploadMsg,
				ValueCallback<Uri[]> uploadMsgs) {
			// A pending callback from an earlier chooser is answered with null first, so its
			// upload is cancelled rather than left waiting.
			if (fileCallback != null)
				fileCallback.onReceiveValue(null);
			fileCallback = uploadMsg;
			if (fileCallbacks != null)
				fileCallbacks.onReceiveValue(null);
			fileCallbacks = uploadMsgs;
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			// The result arrives in onActivityResult under PICK_FROM_FILE.
			startActivityForResult(
					Intent.createChooser(intent,getString(R.string.upload_file)), PICK_FROM_FILE);
			// Tells the five-second check in onPageFinished that the chooser did open.
			attachWaiting = true;
		}

		@SuppressWarnings("StatementWithEmptyBody")
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			String msg = cm.message();
			if (msg == null)
				return true;
			OwaHelper.logDebug(tag, "onConsoleMessage:" + msg);
			if (msg.contains("Uncaught")) {
			}
			return true;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			OwaHelper.logDebug(tag, "onJsAlert:" + message);
			OwaHelper.showMessage(activity, OwaHelper.MessageType.TOAST,
					message);
			progress.setVisibility(View.INVISIBLE);
			// The alert text is only shown as a toast, so the alert is confirmed at once.
			result.confirm();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			progress.setProgress(newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			if (title == null)
				return;
			if (title.length() == 0)
				return;
			OwaHelper.logDebug(tag, "onReceivedTitle:" + title);
			if (!customTitle)
				return;
			// Keeps the part before the first " - ". Example: "Inbox - Mail" becomes "Inbox". A
			// separator at index 0 keeps the whole title.
			int separatorIndex = title.indexOf(" - ");
			if (separatorIndex > 0) {
				OwaHelper.pageTitle = title.substring(0, separatorIndex);
			} else {
				OwaHelper.pageTitle = title;
			}
			setTitle(OwaHelper.pageTitle);
		}

		// select file
		@SuppressWarnings("unused")
        @Override
		public boolean onShowFileChooser(WebView view,
				ValueCallback<Uri[]> uploadMsgs, FileChooserParams fileChooserParams) {
			OwaHelper.logDebug(tag, "onShowFileChooser5.0");
			// Only the array form of the callback is passed, so the single-Uri slot is cleared
			// here.
			openFileChooser(null, uploadMsgs);
			return true;
		}
	};

	/**
	 * "Add" clicks the file input again in state NEW_MAIL_ATTCH_TAB. "Done" closes the attach tab,
	 * which onPageFinished turns into sending the mail.
	 */
	private void promptForMoreAttach() {
		DialogInterface.OnClickListener addClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				loadUrlForState(PageType.NEW_MAIL_ATTCH_TAB,
						"javascript:attach=document.getElementById('attach');if (attach!=undefined) attach.click();");
			}
		};
		DialogInterface.OnClickListener doneClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				loadUrlForState(PageType.NEW_MAIL_ATTCH_CLOSETAB,
						"javascript:onClkTb('done');");
			}
		};
    	OwaHelper.showConfirmDialog(activity,
				getString(R.string.prompt_for_more),addClickListener,
				doneClickListener);
	}

	/**
	 * Calendar months are 0-based, so one is added before the value goes to the page. Example:
	 * month 0, day 5 gives onClkD(year,1,5).
	 */
	private void sendDateToWeb() {
		OwaHelper.logDebug(tag, "setDate"
				+ Integer.toString(year) + "."
				+ Integer.toString(month + 1) + "."
				+ Integer.toString(day));
		loadUrlForState(PageType.CALENDAR,
						"javascript:onClkD(" + Integer.toString(year) + ","
						+ Integer.toString(month + 1) + ","
						+ Integer.toString(day) + ");");
	}

	/**
	 * The WebView is re-anchored below the invite panel when it is shown, and below the progress
	 * bar otherwise, so the panel never covers the page.
	 */
	private void setInviteVisible(boolean visible) {
		inviteVisible = visible;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		if (visible) {
			inviteLayout.setVisibility(View.VISIBLE);
			params.addRule(RelativeLayout.BELOW, R.id.invite);
		} else {
			inviteLayout.setVisibility(View.GONE);
			params.addRule(RelativeLayout.BELOW, R.id.webprogress);
		}
		webView.setLayoutParams(params);
	}

	/**
	 * Must run after any change to toolbarCount or button visibility, and after a configuration
	 * change, so the tab layout and the button sizes match.
	 */
	private void updateToolbar() {
		// With no toolbar items, orientation -1 is passed; with one or two, landscape is forced;
		// only three or more follow the device orientation.
		int orientation = getResources().getConfiguration().orientation;
		if (toolbarCount == 0) {
			orientation = -1;
		} else if (toolbarCount <= 2) {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		AccountSettings.layoutTabs(toolbar, toolbarText, belowLayout,
				orientation);
		toolbar.setBackgroundColor(AccountSettings.getIconColor());
		toolbarText.setBackgroundColor(AccountSettings.getIconColor());

		// Screen density lets the helper size the buttons in pixels. Text buttons use sizeButton,
		// and the two arrow sets stay on sizeImageButton because both halves are ImageButtons.
		final float scale = getResources().getDisplayMetrics().density;
		AccountSettings.sizeImageButton(this, backButton, R.drawable.ic_back,
				scale);
		AccountSettings.sizeImageButton(this, sendUpdateButton, R.drawable.ic_mail,
				scale);
		AccountSettings.sizeImageButton(this, addDeviceButton,
				R.drawable.ic_contact_add, scale);
		AccountSettings.sizeImageButton(this, saveButton, R.drawable.ic_save,
				scale);
		AccountSettings.sizeImageButton(this, newMailButton,
				R.drawable.ic_new_mail, scale);
		AccountSettings.sizeImageButton(this, deleteButton, R.drawable.ic_delete,
				scale);
		AccountSettings.sizeImageButton(this, newApptButton,
				R.drawable.ic_new_appt, scale);
		AccountSettings.sizeImageButton(this, leftButton,
				R.drawable.ic_arrow_left, scale);
		AccountSettings.sizeImageButton(this, rightButton,
				R.drawable.ic_arrow_right, scale);
		AccountSettings.sizeImageButton(this, calendarFolderButton,
				R.drawable.ic_calendar_folder, scale);
		AccountSettings.sizeImageButton(this, dateButton,
				R.drawable.ic_date, scale);
		AccountSettings.sizeImageButton(this, backButton2,
				R.drawable.ic_back, scale);
		AccountSettings.sizeButton(this, sendUpdateButton2,
				R.drawable.ic_mail, scale);
		AccountSettings.sizeButton(this, addDeviceTextButton,
				R.drawable.ic_contact_add, scale);
		AccountSettings.sizeButton(this, saveButton2, R.drawable.ic_save,
				scale);
		AccountSettings.sizeButton(this, newMailButton2,
				R.drawable.ic_new_mail, scale);
		AccountSettings.sizeButton(this, deleteButton2,
				R.drawable.ic_delete, scale);
		AccountSettings.sizeButton(this, newApptButton2,
				R.drawable.ic_new_appt, scale);
		AccountSettings.sizeImageButton(this, leftButton2,
				R.drawable.ic_arrow_left, scale);
		AccountSettings.sizeImageButton(this, rightButton2,
				R.drawable.ic_arrow_right, scale);
		AccountSettings.sizeButton(this, calendarFolderButton2,
				R.drawable.ic_calendar_folder, scale);
		AccountSettings.sizeButton(this, dateButton2,
				R.drawable.ic_date, scale);
	}

	/**
	 * Every exit path funnels through here. The activity result is whatever setResult last stored,
	 * which is RESULT_CANCELED unless changed.
	 */
	private void stopActivity(String reason) {
		OwaHelper.logDebug(tag, "stopActivity:" + reason);
		finish();
	}

	/**
	 * The state must be recorded before loadUrl, because onPageFinished for this load reads
	 * OwaHelper.currentPage to choose the next step. The state is static, so it is shared with
	 * other activities.
	 */
	private void loadUrlForState(PageType pageType, String url) {
		OwaHelper.currentPage = pageType;
		webView.loadUrl(url);
	}

	/**
	 * Tab codes: 0 save, 1 date, 2 delete, 3 new appointment, 4 invite panel, 5 send update, 6 day
	 * arrows, 7 add device. -1 with visible false hides all of them and resets the count. Any
	 * other code only relayouts the toolbar.
	 */
	void setToolbarItemVisible(final int tab, final Boolean visible) {
		// Posting moves the view changes onto the main thread whichever thread calls this method.
		handler.post(new Runnable() {
			public void run() {
				if (visible) {
					switch (tab) {
					case 0:
						saveButton.setVisibility(View.VISIBLE);
						saveButton2.setVisibility(View.VISIBLE);
						toolbarCount++;
						break;
					case 1:
						dateButton.setVisibility(View.VISIBLE);
						dateButton2.setVisibility(View.VISIBLE);
						toolbarCount++;
						break;
					case 2:
						deleteButton.setVisibility(View.VISIBLE);
						deleteButton2.setVisibility(View.VISIBLE);
						toolbarCount++;
						break;
					case 3:
						newApptButton.setVisibility(View.VISIBLE);
						newApptButton2.setVisibility(View.VISIBLE);
						toolbarCount++;
						break;
					case 4:
						setInviteVisible(true);
						toolbarCount++;
						break;
					case 5:
						sendUpdateButton.setVisibility(View.VISIBLE);
						sendUpdateButton2.setVisibility(View.VISIBLE);
						toolbarCount++;
						break;
					// The two arrows count as two items. Example: showing only the arrows gives
					// toolbarCount 2, so updateToolbar forces landscape.
					case 6:
						leftButton.setVisibility(View.VISIBLE);
						leftButton2.setVisibility(View.VISIBLE);
						toolbarCount++;
						rightButton.setVisibility(View.VISIBLE);
						rightButton2.setVisibility(View.VISIBLE);
						toolbarCount++;
						break;
					case 7:
						// Below Ice Cream Sandwich the add-device pair stays hidden and is not
						// counted.
						if (OwaHelper.isSdkAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
							addDeviceButton.setVisibility(View.VISIBLE);
							addDeviceTextButton.setVisibility(View.VISIBLE);
							toolbarCount++;
						}
						break;
					}
				} else {
					switch (tab) {
					case 0:
						saveButton.setVisibility(View.GONE);
						saveButton2.setVisibility(View.GONE);
						break;
					case 1:
						dateButton.setVisibility(View.GONE);
						dateButton2.setVisibility(View.GONE);
						break;
					case 2:
						deleteButton.setVisibility(View.GONE);
						deleteButton2.setVisibility(View.GONE);
						break;
					case 3:
						newApptButton.setVisibility(View.GONE);
						newApptButton2.setVisibility(View.GONE);
						break;
					case 4:
						setInviteVisible(false);
						break;
					case 5:
						sendUpdateButton.setVisibility(View.GONE);
						sendUpdateButton2.setVisibility(View.GONE);
						break;
					case 6:
						leftButton.setVisibility(View.GONE);
						leftButton2.setVisibility(View.GONE);
						rightButton.setVisibility(View.GONE);
						rightButton2.setVisibility(View.GONE);
						break;
					case 7:
						addDeviceButton.setVisibility(View.GONE);
						addDeviceTextButton.setVisibility(View.GONE);
						break;
					// The reset leaves the new-mail and calendar-folder buttons as onCreate set
					// them.
					case -1:
						toolbarCount = 0;
						saveButton.setVisibility(View.GONE);
						saveButton2.setVisibility(View.GONE);
						dateButton.setVisibility(View.GONE);
						dateButton2.setVisibility(View.GONE);
						deleteButton.setVisibility(View.GONE);
						deleteButton2.setVisibility(View.GONE);
						newApptButton.setVisibility(View.GONE);
						newApptButton2.setVisibility(View.GONE);
						setInviteVisible(false);
						sendUpdateButton.setVisibility(View.GONE);
						sendUpdateButton2.setVisibility(View.GONE);
						leftButton.setVisibility(View.GONE);
						leftButton2.setVisibility(View.GONE);
						rightButton.setVisibility(View.GONE);
						rightButton2.setVisibility(View.GONE);
						addDeviceButton.setVisibility(View.GONE);
						addDeviceTextButton.setVisibility(View.GONE);
						break;
					}
				}
				// Runs for every call, including unknown codes, so the layout always follows the
				// new visibility.
				updateToolbar();
			}
		});
	}

	/**
	 * Result codes other than the three listed are stored, but the activity stays open.
	 */
	void setResultAndStop(final int result) {
		handler.post(new Runnable() {
			public void run() {
				setResult(result);
				switch (result) {
				case Activity.RESULT_OK:
					stopActivity("setResultAndStop.RESULT_OK");
					break;
				case Activity.RESULT_CANCELED:
					stopActivity("setResultAndStop.RESULT_CANCELED");
					break;
				case Activity.RESULT_FIRST_USER:
					stopActivity("setResultAndStop.RESULT_FIRST_USER");
					break;
				}
			}
		});
	}

	/**
	 * The 100 ms delay lets the page settle before the WebView, hidden since onCreate, is shown.
	 */
	void showWebView() {
		handler.postDelayed(new Runnable() {
			public void run() {
				OwaHelper.logDebug(tag, "showWebView");
				webView.setVisibility(View.VISIBLE);
			}
		}, 100);
	}

	// BUTTONS

	public void add_device(View view) {
		// Keeps the current state, so onPageFinished handles the result like any other load on
		// this page.
		loadUrlForState(OwaHelper.currentPage, bridge.getEventPars());
	}

	public void back(View view) {
		stopActivity("back");
	}

	/**
	 * calendarNames and calendarUrls are parallel lists. The dialog's index `which` selects the
	 * URL at the same position, and with no names nothing is shown.
	 */
	public void calendar_folder(View view) {
		if (bridge.calendarNames.size() == 0)
			return;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				loadUrlForState(PageType.CALENDAR, bridge.calendarUrls.get(which));
			}
		};
		List<String> values = new ArrayList<>();
		for (String s : bridge.calendarNames) {
			values.add(s);
		}
		OwaHelper.showListDialog(getString(R.string.select_calendar),
				activity, onClickListener, null, values,null);
	}

	public void date(View view) {
		DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int y, int m, int d) {
				year = y;
				month = m;
				day = d;
				sendDateToWeb();
			}
		};
		// The picker opens on the stored date, where month is 0-based as the dialog expects.
		new DatePickerDialog(this, dateSetListener, year, month, day).show();
	}

	public void delete(View view) {
		OwaHelper.logDebug(tag, "delete");
		loadUrlForState(PageType.CALENDAR_DELETE, "javascript:onClkTb('delete');");
	}

	public void delete_to(View view) {
		toText.setText("");
	}

	/**
	 * Moves the stored date back one day through Calendar so month and year borders roll over.
	 * Example: day 1 of month 0 becomes day 31 of month 11 of the previous year, sent to the page
	 * as onClkD(year,12,31).
	 */
	public void left(View view) {
		Calendar c = Calendar.getInstance();
		c.set(year, month, day);
		c.add(Calendar.DAY_OF_MONTH, -1);
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		sendDateToWeb();
	}

	public void new_appt(View view) {
		OwaHelper.logDebug(tag, "new_appt");
		loadUrlForState(OwaHelper.currentPage, "javascript:onClkTb('newappt');");
	}

	public void new_mail(View view) {
		// Overrides the RESULT_CANCELED default set in onCreate, so the caller can tell a new-mail
		// request from a plain exit.
		setResult(Activity.RESULT_OK);
		stopActivity("new_mail");
	}

	/**
	 * Request code for the file chooser. The contact picker started by to uses the literal 3.
	 */
	private static final int PICK_FROM_FILE = 7;
	@SuppressLint("SetTextI18n")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		OwaHelper.logDebug(tag, "onActivityResult.requestCode:"
				+ Integer.toString(requestCode) + ",resultCode:"
				+ Integer.toString(resultCode));
		// After a successful pick the form is submitted whether or not a file came back. A
		// cancelled pick goes straight to the add-more prompt.
		if (requestCode == PICK_FROM_FILE) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// The single-Uri slot takes priority, and each slot is cleared after use so it
					// is never answered twice.
					if (fileCallback != null) {
						fileCallback.onReceiveValue(data.getData());
						fileCallback = null;
					} else if (fileCallbacks != null) {
	    				// If the data string cannot be parsed, the callback receives null, which
	    				// cancels the upload.
	    				Uri[] results = null;
						try {
							results = new Uri[] { Uri.parse(data.getDataString()) };
						} catch (Exception ex) { /* ignored */}
						fileCallbacks.onReceiveValue(results);
						fileCallbacks = null;
					}
				}
        		OwaHelper.logDebug(tag, "NEW_MAIL_ATTCH_ADD");
        		// The submit waits 500 ms after the callback is answered and moves to
        		// NEW_MAIL_ATTCH_ADD, whose finished load asks about more attachments.
        		handler.postDelayed(new Runnable() {
    				public void run() {
    					loadUrlForState(PageType.NEW_MAIL_ATTCH_ADD,"javascript:attach=document.getElementById('attach');if (attach!=undefined) attach.form.submit();");
    				}
    			}, 500);
			} else {
				// A cancelled chooser must still answer the pending callback with null.
				if (fileCallback != null) {
					fileCallback.onReceiveValue(null);
					fileCallback = null;
				} else if (fileCallbacks != null) {
					fileCallbacks.onReceiveValue(null);
					fileCallbacks = null;
				}
				OwaHelper.logDebug(tag, "promptForMoreAttch");
				promptForMoreAttach();
			}
		}
		// Contact picker result: the selected contacts are appended with "; " between entries.
		// Example: "a" plus "b" gives "a; b", and an empty field gives just "b".
		if (requestCode == 3) {
			if (resultCode == RESULT_OK) {
            	final String cur = toText.getText().toString();
            	toText.setText(cur + (cur.length() > 0 ? "; " : "") + OwaHelper.getSelectedContacts());
			}
        }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateToolbar();
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OwaHelper.logDebug(tag, "onCreate");
		// Applies the theme before setContentView so the inflated views use it.
		AccountSettings.applyTheme(this, true);
		setContentView(R.layout.activity_web);
		
		// The day-navigation and date-picker buttons start from today's date.
		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		
		progress = findViewById(R.id.webprogress);
		webView = findViewById(R.id.web);
		backButton = findViewById(R.id.back);
		backButton2 = findViewById(R.id.back2);
		saveButton = findViewById(R.id.save);
		saveButton2 = findViewById(R.id.save2);
		sendUpdateButton = findViewById(R.id.send_update);
		sendUpdateButton2 = findViewById(R.id.send_update2);
		addDeviceButton = findViewById(R.id.add_device);
		addDeviceTextButton = findViewById(R.id.add_device2);
		newMailButton = findViewById(R.id.new_mail);
		newApptButton = findViewById(R.id.new_appt);
		dateButton = findViewById(R.id.date);
		deleteButton = findViewById(R.id.delete);
		newMailButton2 = findViewById(R.id.new_mail2);
		newApptButton2 = findViewById(R.id.new_appt2);
		dateButton2 = findViewById(R.id.date2);
		deleteButton2 = findViewById(R.id.delete2);
		belowLayout = findViewById(R.id.layoutBelow);
		inviteLayout = findViewById(R.id.invite);
		toolbar = findViewById(R.id.toolbar);
		toolbarText = findViewById(R.id.toolbarText);
		leftButton = findViewById(R.id.left);
		leftButton2 = findViewById(R.id.left2);
		rightButton = findViewById(R.id.right);
		rightButton2 = findViewById(R.id.right2);
		calendarFolderButton = findViewById(R.id.calendar_folder);
		calendarFolderButton2 = findViewById(R.id.calendar_folder2);
		toText = findViewById(R.id.to_txt);

		// The address list is sorted in place before it feeds the suggestions of the To field. Any
		// failure here leaves the field without suggestions.
		try {
			if (AccountSettings.addressBook != null)
				if (AccountSettings.addressBook.length > 0) {
					Arrays.sort(AccountSettings.addressBook);
					toText.setAdapter(new ArrayAdapter<String>(this,
									android.R.layout.simple_dropdown_item_1line,
									AccountSettings.addressBook));
					toText.setTokenizer(new OwaHelper.ContactTokenizer());
				}
		} catch(Exception ignored) {}

		// connect java and html
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUserAgentString(AccountSettings.userAgent);
		// Exposes JsBridge to page scripts as "android". The injected JavaScript and the bridge
		// callbacks (toolbar, result, showWebView) both depend on this name.
		webView.addJavascriptInterface(bridge, "android"); // object name in html code
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(chromeClient);
		
		// load page
		customTitle = false;
		// Only the listed states load a page. Any other start state leaves the WebView empty, and
		// the activity can still be left with back.
		switch (OwaHelper.currentPage) {
		case NEW_MAIL:
			setTitle(getString(R.string.sending_mail));
			loadUrlForState(PageType.NEW_MAIL, OwaHelper.currentPageUrl);
			break;
		case NEW_MAIL_ATTCH:
			setTitle(getString(R.string.sending_mail_attch));
			loadUrlForState(PageType.NEW_MAIL_ATTCH, OwaHelper.currentPageUrl);
			break;
		case NEW_MAIL_SAVE:
			setTitle(getString(R.string.saving_mail));
			loadUrlForState(PageType.NEW_MAIL_SAVE, OwaHelper.currentPageUrl);
			break;

		case OPTIONS:
			setTitle(getString(R.string.menu_options));
			loadUrlForState(PageType.OPTIONS, OwaHelper.currentPageUrl);
			break;
		case MANAGE_FOLDERS:
			setTitle(getString(R.string.menu_manage_folders));
			loadUrlForState(PageType.MANAGE_FOLDERS, OwaHelper.currentPageUrl);
			break;

		case FOLDER_CONTACT:
			customTitle = true;
			setTitle(getString(R.string.contact));
			loadUrlForState(PageType.FOLDER_CONTACT, OwaHelper.currentPageUrl);
			break;
		case CONTACT:
		    customTitle = true;
			setTitle(getString(R.string.contact));
			loadUrlForState(PageType.CONTACT, OwaHelper.currentPageUrl);
			break;

		case CALENDAR:
			customTitle = true;
			setTitle(getString(R.string.calendar));
			loadUrlForState(PageType.CALENDAR, OwaHelper.currentPageUrl);
			break;

		default:
			break;
		}
		
		leftButton.setVisibility(View.GONE);
		leftButton2.setVisibility(View.GONE);
		rightButton.setVisibility(View.GONE);
		rightButton2.setVisibility(View.GONE);
		sendUpdateButton.setVisibility(View.GONE);
		sendUpdateButton2.setVisibility(View.GONE);
		addDeviceButton.setVisibility(View.GONE);
		addDeviceTextButton.setVisibility(View.GONE);
		saveButton.setVisibility(View.GONE);
		saveButton2.setVisibility(View.GONE);
		dateButton.setVisibility(View.GONE);
		dateButton2.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);
		deleteButton2.setVisibility(View.GONE);
		newApptButton.setVisibility(View.GONE);
		newApptButton2.setVisibility(View.GONE);
		setInviteVisible(false);
		
		// New mail is offered only on contact pages, and its button finishes with RESULT_OK.
		switch (OwaHelper.currentPage) {
		case CONTACT:
		case FOLDER_CONTACT:
			newMailButton.setVisibility(View.VISIBLE);
			newMailButton2.setVisibility(View.VISIBLE);
			break;
		default:
			newMailButton.setVisibility(View.GONE);
			newMailButton2.setVisibility(View.GONE);
			break;
		}
		
		// Day arrows and the calendar-folder picker belong only to the calendar page. JsBridge can
		// still show the arrows later through tab code 6.
		switch (OwaHelper.currentPage) {
		case CALENDAR:
			leftButton.setVisibility(View.VISIBLE);
			leftButton2.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
			rightButton2.setVisibility(View.VISIBLE);
			calendarFolderButton.setVisibility(View.VISIBLE);
			calendarFolderButton2.setVisibility(View.VISIBLE);
			break;
		default:
			leftButton.setVisibility(View.GONE);
			leftButton2.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
			rightButton2.setVisibility(View.GONE);
			calendarFolderButton.setVisibility(View.GONE);
			calendarFolderButton2.setVisibility(View.GONE);
			break;
		}

		// hide until page loaded
		webView.setVisibility(View.INVISIBLE);

		// The toolbar is laid out with toolbarCount still 0. Until the user acts, the result stays
		// RESULT_CANCELED, set on the next line.
		updateToolbar();

		// return values
		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.web, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		OwaHelper.logDebug(tag, "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				// On the calendar, back first steps through the WebView history and finishes only
				// when there is none. Every other page finishes at once.
				switch (OwaHelper.currentPage) {
				case CALENDAR: // go back in browser history
					if (webView.canGoBack()) {
						webView.goBack();
					} else {
						stopActivity("onKeyDown");
					}
					return true;
				default:
					stopActivity("onKeyDown");
					return true;
				}
			}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			stopActivity("actionBarBack");
			break;
		case R.id.switch_external:
			OwaHelper.openInBrowser(activity,OwaHelper.currentPageUrl);
			break;
		}
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		OwaHelper.logDebug(tag, "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		OwaHelper.logDebug(tag, "onStop");
	}

	public void right(View view) {
		Calendar c = Calendar.getInstance();
		// Mirror of left: one day forward, with the same month and year rollover.
		c.set(year, month, day);
		c.add(Calendar.DAY_OF_MONTH, 1);
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		sendDateToWeb();	
	}

	public void save(View view) {
		// Pages other than options and calendar ignore the save button.
		switch (OwaHelper.currentPage) {
		case OPTIONS:
			OwaHelper.logDebug(tag, "save");
			loadUrlForState(PageType.SAVE_OPTIONS, bridge.saveClick());
			break;
		case CALENDAR:
			// The invite is sent only when the panel is visible and the To field is not empty. In
			// every other case the calendar item is saved and closed, and the activity finishes.
			if (inviteVisible) {
				final String to = toText.getText().toString();
				if (to.length() > 0) {
					loadUrlForState(PageType.CALENDAR_INVITE,
							"javascript:" + "onClkTb('invite');");
					break;
				}
			}
			loadUrlForState(PageType.CALENDAR_SAVE,
					"javascript:" + "onClkTb('saveclose');");
			break;
		}
	}

	public void send_update(View view) {
		OwaHelper.logDebug(tag, "send_update");
		loadUrlForState(PageType.CALENDAR_SEND_UPADTE,"javascript:onClkTb('send');");
	}

	public void to(View view) {
		// Empty folder values fall back to the address book before ContactActivity opens.
		if (OwaHelper.selectedFolderUrl.length()==0) {
			OwaHelper.selectedFolderUrl = AccountSettings.buildUrl(OwaHelper.PageType.ADDRESS_BOOK, "");
		}
		if (OwaHelper.selectedFolderName.length()==0) {
			OwaHelper.selectedFolderName = getString(R.string.address_book);
		}
	    OwaHelper.recipientType = OwaHelper.RecipientType.INVITE;
	    // Request code 3 routes the picked contacts to the To field in onActivityResult.
	    startActivityForResult(new Intent(context, ContactActivity.class),3);	
	}
}
