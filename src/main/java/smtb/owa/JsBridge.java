package smtb.owa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.CalendarContract;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Drives OWA's pages: each builder returns a javascript: URL whose script reads or works the
 * loaded page and reports back through window.android (this object); each callback stores what
 * it is told and hands on to the activity, posting there to its handler.
 * <p>
 * Scripts are one line with explicit semicolons (a URL loses its line breaks) and hold no
 * literal '%' (the web view decodes javascript: URLs); each ends with ";" so two builders can be
 * joined into one URL.
 * <p>
 * Page parts read besides OWA's ids named in the activities: the forms logon's username and
 * password fields; Office 365's loginfmt, passwd, otc, DontShowAgain and its Next button; an
 * alert line ([role=alert]); list rows as table rows with a chkmsg check box (value: the item's
 * id; class "ur" when unread) and from, subject, date as their text cells; the mail form's
 * txtto, txtcc, txtbcc, txtsbj, txtbdy and selimp (0 low, 1 normal, 2 high); the read page's
 * divItm with the body in .bdy; unresolved names as .unres (the name in b, suggestions as
 * options); navigation and toolbars by their roles; an appointment's txtsbj, txtloc, txtstart,
 * txtend ("yyyy-MM-dd HH:mm"); the search box txtSch and button btnSch.
 */
public class JsBridge {
    private final String tag = this.getClass().getSimpleName();
    private final Activity activity;

    final List<AccountInfo> messages = new ArrayList<AccountInfo>();
    private final List<AccountInfo> pendingMessages = new ArrayList<AccountInfo>();
    boolean hasFirstPage, hasPrevPage, hasNextPage, hasLastPage;
    static int folderIndex, defaultFolderIndex;
    final List<String> options = new ArrayList<String>();
    final List<String> optionIds = new ArrayList<String>();
    final List<String> attachmentName = new ArrayList<String>();
    final List<String> attachmentHref = new ArrayList<String>();
    final List<String> imageUrls = new ArrayList<String>();
    String messageHtml = "";
    boolean messageLoaded, hasMeetingToolbar;
    final List<String> calendarNames = new ArrayList<String>();
    final List<String> calendarUrls = new ArrayList<String>();
    final List<String> contactNames = new ArrayList<String>();
    final List<String> contactAddresses = new ArrayList<String>();
    final List<String> contactIds = new ArrayList<String>();

    // Helpers every script starts with: element by id, first match, trimmed text, the page's
    // visible alert line, a field's value (or text), the row of a cell and its non-empty cells,
    // press a toolbar command, the toolbar commands offered, press Next (Office 365 sign-in).
    private static final String PRELUDE = "var D=document;"
            + "function $(i){return D.getElementById(i);}"
            + "function q(s){return D.querySelector(s);}"
            + "function t(e){return e?(e.textContent||'').replace(/\\s+/g,' ').trim():'';}"
            + "function al(){var e=q('[role=alert]');return e&&e.style.display!='none'?t(e):'';}"
            + "function v(i){var e=$(i);return !e?'':/INPUT|TEXTAREA|SELECT/.test(e.tagName)?e.value:t(e);}"
            + "function tr(e){while(e&&e.tagName!='TR')e=e.parentNode;return e;}"
            + "function cs(r){var c=[];if(r)for(var j=0;j<r.cells.length;j++){var x=t(r.cells[j]);if(x)c.push(x);}return c;}"
            + "function tb(c){if(typeof onClkTb=='function')onClkTb(c);}"
            + "function tbs(){var c={},o=D.querySelectorAll('[onclick]');for(var i=0;i<o.length;i++){"
            + "var m=/onClkTb\\('(\\w+)'\\)/.exec(o[i].getAttribute('onclick'));if(m)c[m[1]]=1;}return c;}"
            + "function nx(){var b=$('idSIButton9')||q('input[type=submit]');if(b)b.click();}";

    public JsBridge(Activity activity) {
        this.activity = activity;
    }

    private static String script(String body) {
        return "javascript:(function(){" + PRELUDE + body + "})();";
    }

    /** A JS string literal of s, safe inside a javascript: URL and inside a page. */
    static String quote(String s) {
        StringBuilder b = new StringBuilder("'");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': b.append("\\\\"); break;
                case '\'': b.append("\\'"); break;
                case '"': b.append("\\\""); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                case '%': b.append("\\x25"); break;
                case '#': b.append("\\x23"); break;
                case '<': b.append("\\x3c"); break;
                case '\u2028': b.append("\\u2028"); break;
                case '\u2029': b.append("\\u2029"); break;
                default: b.append(c);
            }
        }
        return b.append('\'').toString();
    }

    private MainActivity main() {
        return (MainActivity) activity;
    }

    private MessageActivity message() {
        return (MessageActivity) activity;
    }

    private WebActivity web() {
        return (WebActivity) activity;
    }

    private static String css(int color) {
        return "rgb(" + Color.red(color) + "," + Color.green(color) + "," + Color.blue(color) + ")";
    }

    // ---------------------------------------------------------------- sign-in

    // An OWA forms logon: an error shown goes to retryLogin; else fill (and submit) or report
    // the signed-out page. Returns 1 when the page was a logon page.
    private static String logon(boolean fill) {
        return "function lg(){var u=$('username'),p=$('password');if(!u||!p)return 0;var e=al();"
                + (fill ? "" : "android.signedOut();")
                + "if(e)android.retryLogin(e);"
                + (fill ? "else{u.value=" + quote(AccountSettings.getUsername()) + ";p.value="
                + quote(AccountSettings.getPassword()) + ";p.form.submit();}" : "")
                + "return 1;}";
    }

    private static String loginBody() {
        return logon(true) + "if(lg())return;"
                + "function ver(n){android.setOwaVersion(n);}"
                + "if(q('input[name=otc]')){android.showTwoStepDialog();return;}"
                + "if(q('input[name=DontShowAgain]')){ver('OFFICE365_SIGNIN');return;}"
                + "var m=q('input[name=loginfmt]');"
                + "if(m&&!q('input[name=passwd]')){ver('OFFICE365_NEWLOGIN');m.value=" + quote(AccountSettings.getUsername())
                + ";android.enterUsername();return;}"
                + "if($('selbrfld')){android.runGetMessageList();return;}"
                + "if(location.hostname.indexOf('outlook.office')==0)ver('OFFICE365');";
    }

    String login() {
        return script(loginBody());
    }

    String owa365Next() {
        return script("nx();");
    }

    String owa365Signin() {
        return script("var p=q('input[name=passwd]')||q('input[type=password]');if(p){p.value="
                + quote(AccountSettings.getPassword()) + ";android.validatePassword();}");
    }

    String owa365StaySignedin() {
        return script("var k=q('input[name=DontShowAgain]');if(k){k.checked=true;nx();return;}" + loginBody());
    }

    String checkOffice365Login() {
        return script("location.href=location.protocol+'//'+location.host+'/owa/?layout=light';");
    }

    String twoStepLogin(String code) {
        return script("var c=q('input[name=otc]');if(c){c.value=" + quote(code) + ";nx();}");
    }

    String checkSignOut() {
        return script(logon(false) + "lg();");
    }

    String signOut() {
        return script("var a=q('a[href*=logoff]');if(a)a.click();");
    }

    @JavascriptInterface
    public void setOwaVersion(String version) {
        OwaHelper.owaVersions[AccountSettings.selectedAccount] = OwaHelper.OwaVersion.valueOf(version);
    }

    @JavascriptInterface
    public void enterUsername() {
        main().enterUsername();
    }

    @JavascriptInterface
    public void validatePassword() {
        main().validatePassword();
    }

    @JavascriptInterface
    public void showTwoStepDialog() {
        main().showTwoStepDialog();
    }

    @JavascriptInterface
    public void runGetMessageList() {
        main().runGetMessageList();
    }

    @JavascriptInterface
    public void retryLogin(String message) {
        main().retryLogin(message);
    }

    @JavascriptInterface
    public void signedOut() {
        OwaHelper.signedIn = false;
        main().hideMessageList();
    }

    // ---------------------------------------------------------------- message list

    /** Reports the rows, pager links, folder, empty-folder offer and notice; a logon page signs in. */
    String getMessageList() {
        return script(logon(true) + "var s=$('selbrfld'),r=D.querySelectorAll('input[name=chkmsg]');"
                + "if(!s&&!r.length){lg();return;}"
                + "for(var i=0;i<r.length;i++){var w=tr(r[i]),c=cs(w);"
                + "android.addMessage('?ae=Item&id='+encodeURIComponent(r[i].value),c[0]||'',c[1]||'',c[2]||'',/\\bur\\b/.test(w.className));}"
                + "android.messageListDone(!!$('lnkFrstPgHdr'),!!$('lnkPrvPgHdr'),!!$('lnkNxtPgHdr'),!!$('lnkLstPgHdr'),"
                + "s?s.selectedIndex:0,!!$('lnkHdremptyfolder'));"
                + "if(s)android.queueStatus(t(s.options[s.selectedIndex]));"
                + "var n=al();if(n)android.queueStatus(n);");
    }

    String refresh() {
        return script("var g=$('lnkGotoFldr');if(g&&$('selbrfld'))g.click();else location.reload();");
    }

    String search(String text) {
        return script("var s=$('txtSch');if(s){s.value=" + quote(text) + ";var b=$('btnSch');if(b)b.click();else s.form.submit();}");
    }

    int messageListSelectedCount() {
        int count = 0;
        synchronized (messages) {
            for (AccountInfo m : messages) {
                if (m.selected) {
                    count++;
                }
            }
        }
        return count;
    }

    void selectMessages(boolean all) {
        synchronized (messages) {
            for (AccountInfo m : messages) {
                m.selected = all;
            }
        }
    }

    void selectUnreadMessages() {
        synchronized (messages) {
            for (AccountInfo m : messages) {
                m.selected = m.unread;
            }
        }
    }

    String idOnClickRaw(String id) {
        return "(function(){var e=document.getElementById(" + quote(id) + ");if(e)e.click();})();";
    }

    String idOnClick(String... ids) {
        StringBuilder list = new StringBuilder();
        for (String id : ids) {
            list.append(list.length() > 0 ? "," : "").append(quote(id));
        }
        return script("var a=[" + list + "];for(var i=0;i<a.length;i++){var e=$(a[i]);if(e){e.click();return;}}");
    }

    /** Ticks the page's check boxes of the selected messages (only those), then runs action. */
    String doSelectedMessages(String action) {
        StringBuilder list = new StringBuilder();
        synchronized (messages) {
            for (AccountInfo m : messages) {
                if (m.selected) {
                    list.append(list.length() > 0 ? "," : "").append(quote(m.id));
                }
            }
        }
        return script("var a=[" + list + "],r=D.querySelectorAll('input[name=chkmsg]');"
                + "for(var i=0;i<r.length;i++)r[i].checked=a.indexOf('?ae=Item&id='+encodeURIComponent(r[i].value))>=0;")
                + action;
    }

    @JavascriptInterface
    public void addMessage(String id, String from, String subject, String date, boolean unread) {
        pendingMessages.add(new AccountInfo(id, from, subject, date, unread));
    }

    @JavascriptInterface
    public void messageListDone(boolean first, boolean prev, boolean next, boolean last, int folder, boolean canEmpty) {
        hasFirstPage = first;
        hasPrevPage = prev;
        hasNextPage = next;
        hasLastPage = last;
        defaultFolderIndex = folder;
        folderIndex = folder;
        synchronized (messages) {
            messages.clear();
            messages.addAll(pendingMessages);
        }
        pendingMessages.clear();
        OwaHelper.logDebug(tag, "messageListDone:" + messages.size());
        OwaHelper.signedIn = true;
        main().updateEmptyButtons(0, canEmpty);
        main().showMessageList();
    }

    @JavascriptInterface
    public void queueStatus(String status) {
        main().queueStatus(status);
    }

    // ---------------------------------------------------------------- folders

    private static String folderLoop(String selectId) {
        return "var s=$(" + quote(selectId) + ");if(s)for(var i=0;i<s.options.length;i++)android.addFolder(t(s.options[i]));";
    }

    String getFolders(boolean keep, String selectId, String callback) {
        if (!keep) {
            OwaHelper.mailFolders.clear();
        }
        return script(folderLoop(selectId) + "android." + callback + ";");
    }

    String fillFolders(int mode) {
        OwaHelper.mailFolders.clear();
        return script(folderLoop("selbrfld") + "if(s)android.selectFolder(" + mode + ");else{android.loadFolderPage();location.href="
                + quote(AccountSettings.buildUrl(OwaHelper.PageType.MAIL_FOLDER, "")) + ";}");
    }

    String changeFolder(String selectId, int index, String buttonId) {
        return script("var s=$(" + quote(selectId) + ");if(!s)return;s.selectedIndex=" + index + ";var b=$(" + quote(buttonId) + ");if(b)b.click();");
    }

    String lnkClose() {
        return idOnClick("lnkHdrclose");
    }

    String lnkSave() {
        return idOnClick("lnkHdrsave");
    }

    @JavascriptInterface
    public void addFolder(String name) {
        OwaHelper.mailFolders.add(name);
    }

    @JavascriptInterface
    public void selectFolder(int mode) {
        main().runFolderPicker(mode == 1);
    }

    @JavascriptInterface
    public void selectMoveFolder() {
        main().showMoveDialog();
    }

    @JavascriptInterface
    public void selectMesMoveFolder() {
        message().showFolderPickerLater();
    }

    @JavascriptInterface
    public void loadFolderPage() {
        main().loadState = MainActivity.LoadState.FILL_FOLDERS;
    }

    // ---------------------------------------------------------------- options, contacts, about

    String getOptions() {
        options.clear();
        optionIds.clear();
        return script("var a=D.querySelectorAll('a[href*=\"ae=Options&t=\"]');for(var i=0;i<a.length;i++){"
                + "var m=/[?&]t=([^&]*)/.exec(a[i].getAttribute('href'));if(m)android.addOption(t(a[i]),m[1]);}"
                + "android.optionsDone();location.href=" + quote(AccountSettings.buildUrl(OwaHelper.PageType.MAIL_FOLDER, "")) + ";");
    }

    String getContactFolders() {
        OwaHelper.contactFolders.clear();
        OwaHelper.contactFolderIds.clear();
        return script("var a=D.querySelectorAll('a[href*=\"t=IPF.Contact&id=\"]');for(var i=0;i<a.length;i++){"
                + "var m=/[?&]id=([^&]*)/.exec(a[i].getAttribute('href'));android.addContactFolder(t(a[i]),m[1]);}"
                + "android.contactFoldersDone();");
    }

    String getContacts() {
        contactNames.clear();
        contactAddresses.clear();
        contactIds.clear();
        return script("var r=D.querySelectorAll('input[type=checkbox]');for(var i=0;i<r.length;i++){"
                + "if(!r[i].value||r[i].value=='on')continue;var c=cs(tr(r[i])),a='';"
                + "for(var j=1;j<c.length;j++)if(c[j].indexOf('@')>0)a=c[j];"
                + "android.addContact(c[0]||'',a,r[i].value);}android.contactsDone();");
    }

    /** The account's colours as css: links always, text and background unless the default. */
    String aboutCss() {
        String ret = "a{color:" + css(AccountSettings.getFromColor()) + ";}";
        if (!AccountSettings.defaultBackgroundColor) {
            int text = AccountSettings.defaultSubjectColor ? AccountSettings.getThemeTextColor() : AccountSettings.getSubjectColor();
            ret += "body{background-color:" + css(AccountSettings.getBackgroundColor()) + ";color:" + css(text) + ";}";
        }
        return ret;
    }

    @JavascriptInterface
    public void addOption(String name, String id) {
        if (!optionIds.contains(id)) {
            options.add(name);
            optionIds.add(id);
        }
    }

    @JavascriptInterface
    public void optionsDone() {
        main().loadState = MainActivity.LoadState.GET_OPTIONS_DONE;
    }

    @JavascriptInterface
    public void addContactFolder(String name, String id) {
        OwaHelper.contactFolders.add(name);
        OwaHelper.contactFolderIds.add(id);
    }

    @JavascriptInterface
    public void contactFoldersDone() {
        main().onContactFoldersDone();
    }

    @JavascriptInterface
    public void addContact(String name, String address, String id) {
        contactNames.add(name);
        contactAddresses.add(address);
        contactIds.add(id);
    }

    @JavascriptInterface
    public void contactsDone() {
        ((ContactActivity) activity).showContacts();
    }

    // ---------------------------------------------------------------- message page

    /**
     * Reads the open item: a compose form is a draft (opened for editing); else the message
     * (#divItm, body .bdy) with its links rewritten for webView2: recipients to contact:, mailto
     * to OWA's new-mail url, the blocked-content link to showimages:, toolbar commands to their
     * name, other script links to embed:, the rest made absolute.
     */
    String getMessage() {
        attachmentName.clear();
        attachmentHref.clear();
        imageUrls.clear();
        return script("if($('txtbdy')){android.openCompose(v('txtto'),v('txtcc'),v('txtbcc'),v('txtsbj'),v('txtbdy'),3);return;}"
                + "var m=$('divItm');if(!m){android.noMessage();return;}"
                + "var a=D.querySelectorAll('a');for(var i=0;i<a.length;i++)"
                + "if((a[i].getAttribute('href')||'').indexOf('attachment')>=0)android.addAttachment(t(a[i]),a[i].href);"
                + "var g=(m.querySelector('.bdy')||m).querySelectorAll('img');for(i=0;i<g.length;i++)android.addImage(g[i].src);"
                + "var c=m.cloneNode(true),x=D.createElement('a');a=c.querySelectorAll('a');"
                + "for(i=0;i<a.length;i++){var o=a[i].getAttribute('onclick')||'',h=a[i].getAttribute('href')||'',r;"
                + "if((r=/Rcpt[^']*'([^']*)'/.exec(o)))h='contact:'+r[1];"
                + "else if(/^mailto:/i.test(h)){x.href='?ae=Item&t=IPM.Note&a=New&to='+encodeURIComponent(h.substring(7));h=x.href;}"
                + "else if(a[i].id=='aIbBlk')h='showimages:';"
                + "else if((r=/onClkTb\\('(\\w+)'\\)/.exec(o)))h=r[1]+':';"
                + "else if(o)h='embed: '+o.replace(/\\s/g,'');"
                + "else if(h&&h.charAt(0)!='#')h=a[i].href;"
                + "a[i].setAttribute('href',h);a[i].removeAttribute('onclick');}"
                + "g=c.querySelectorAll('img');for(i=0;i<g.length;i++)g[i].setAttribute('src',g[i].src);"
                + "android.messageDone(c.innerHTML,!!$('aIbBlk'),!!tbs().accept);");
    }

    /** The page for webView2 (loadData, so '%', '#', '\' and '?' are encoded). */
    String buildMessage() {
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\"><style>" + aboutCss()
                + "</style></head><body>" + messageHtml + "</body></html>";
        return html.replace("%", "%25").replace("#", "%23").replace("\\", "%5C").replace("?", "%3F");
    }

    /** Reads OWA's reply / reply all / forward form, marks its subject for the draft clean-up. */
    String getReplyMail(boolean flag, int composeType) {
        return script("var s=$('txtsbj');if(!$('txtbdy'))return;"
                + "android.openCompose(v('txtto'),v('txtcc'),v('txtbcc'),v('txtsbj'),v('txtbdy')," + composeType + ");"
                + "if(s)s.value='DR4FT '+s.value;");
    }

    String deleteAll() {
        return "javascript:" + idOnClickRaw("lnkHdrdelete");
    }

    String selectAllSearched() {
        return script("var r=D.querySelectorAll('input[name=chkmsg]'),a=[];"
                + "for(var i=0;i<r.length;i++){r[i].checked=true;a.push(cs(tr(r[i]))[1]||'');}"
                + "android.searchSelected(JSON.stringify(a));");
    }

    @JavascriptInterface
    public void addAttachment(String name, String href) {
        attachmentName.add(name);
        attachmentHref.add(href);
    }

    @JavascriptInterface
    public void addImage(String url) {
        imageUrls.add(url);
    }

    @JavascriptInterface
    public void messageDone(String html, boolean blocked, boolean meeting) {
        messageHtml = html;
        messageLoaded = true;
        hasMeetingToolbar = meeting;
        message().updateAttachmentButtons();
        message().setShowContentVisible(blocked);
        message().relayoutIfNeeded();
        message().loadWebContent();
    }

    @JavascriptInterface
    public void noMessage() {
        messageLoaded = false;
        message().finishLater();
    }

    @JavascriptInterface
    public void openCompose(String to, String cc, String bcc, String subject, String body, int composeType) {
        OwaHelper.pageComposeData = new ComposeData(to, cc, bcc, subject, body);
        message().startComposeFor(composeType);
    }

    @JavascriptInterface
    public void searchSelected(String subjects) {
        message().onSearchSelected(subjects);
    }

    // ---------------------------------------------------------------- web pages

    /**
     * Fills OWA's new-mail form from composeData (empty values leave the field as it is,
     * so a forward keeps its subject; a reply or forward adds the quoted text) and presses
     * buttonId.
     */
    String cmdNewMail(Context context, String buttonId) {
        ComposeData data = OwaHelper.composeData;
        String body = data.body;
        OwaHelper.MailAction action = OwaHelper.mailAction;
        if (action == OwaHelper.MailAction.REPLY || action == OwaHelper.MailAction.REPLY_ALL
                || action == OwaHelper.MailAction.FORWARD) {
            body = body + "\n\n" + OwaHelper.pageComposeData.body;
        }
        String importance = data.important ? "2" : data.notImportant ? "0" : "";
        return script("function f(i,x){var e=$(i);if(e&&x)e.value=x;}"
                + "f('txtto'," + quote(data.to) + ");f('txtcc'," + quote(data.cc) + ");f('txtbcc'," + quote(data.bcc) + ");"
                + "f('txtsbj'," + quote(data.subject) + ");f('txtbdy'," + quote(body) + ");f('selimp','" + importance + "');")
                + idOnClickRaw(buttonId);
    }

    /** After a send: no form left is sent; an unresolved name with OWA's suggestions; else the error. */
    String checkSendMailResult() {
        return script("if(!$('txtbdy')){android.sendResult(0,'','[]');return;}var u=q('.unres');"
                + "if(u){var a=[t(u.querySelector('b'))],o=u.querySelectorAll('option');"
                + "for(var i=0;i<o.length;i++)a.push(t(o[i]));android.sendResult(1,al(),JSON.stringify(a));}"
                + "else android.sendResult(2,al(),'[]');");
    }

    /**
     * Hides OWA's navigation and toolbars, reports the toolbar commands the page offers (and for
     * the calendar its folders), then shows the web view.
     */
    String removeFrame(boolean calendar) {
        if (calendar) {
            calendarNames.clear();
            calendarUrls.clear();
        }
        return script((calendar ? "var a=D.querySelectorAll('a[href*=\"t=IPF.Appointment&id=\"]');"
                + "for(var i=0;i<a.length;i++)android.addCalendar(t(a[i]),a[i].href);" : "")
                + "var n=D.querySelectorAll('[role=navigation],[role=toolbar]');for(var j=0;j<n.length;j++)n[j].style.display='none';"
                + "var c=[],k;for(k in tbs())c.push(k);"
                + "android.frameRemoved(c.join(),typeof onClkD=='function'," + calendar + "&&!!$('txtstart'));");
    }

    /** Switches the calendar to its month view unless it shows it already. */
    String addMonthView() {
        return script("if(q('table.month')||!tbs().month)return;tb('month');");
    }

    String calendarInviteSend(String to) {
        return script("var e=$('txtto');if(e)e.value=" + quote(to) + ";tb('send');");
    }

    String getEventPars() {
        return script("android.eventPars(v('txtsbj'),v('txtloc'),v('txtstart'),v('txtend'));");
    }

    String saveClick() {
        return script("tb('save');");
    }

    @JavascriptInterface
    public void sendResult(int state, String message, String names) {
        OwaHelper.logDebug(tag, "sendResult:" + state);
        switch (state) {
            case 0:
                web().setResultAndStop(Activity.RESULT_OK);
                break;
            case 1:
                List<String> list = new ArrayList<String>();
                try {
                    JSONArray array = new JSONArray(names);
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.getString(i));
                    }
                } catch (Exception e) {
                    OwaHelper.logDebug(tag, "sendResult.names:" + e.getMessage());
                }
                OwaHelper.unresolvedNames = list;
                OwaHelper.unresolvedMessage = message;
                web().setResultAndStop(Activity.RESULT_FIRST_USER);
                break;
            default:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OwaHelper.showMessage(activity, OwaHelper.MessageType.TOAST, message);
                    }
                });
                web().setResultAndStop(Activity.RESULT_CANCELED);
                break;
        }
    }

    @JavascriptInterface
    public void addCalendar(String name, String url) {
        calendarNames.add(name);
        calendarUrls.add(url);
    }

    /** Tabs as WebActivity numbers them: 0 save, 1 date, 2 delete, 3 new appointment, 4 invite,
     * 5 send update, 6 arrows, 7 add to the device's calendar. */
    @JavascriptInterface
    public void frameRemoved(String commands, boolean calendarView, boolean appointment) {
        List<String> c = Arrays.asList(commands.split(","));
        WebActivity web = web();
        web.setToolbarItemVisible(-1, false);
        if (c.contains("save") || c.contains("saveclose")) {
            web.setToolbarItemVisible(0, true);
        }
        if (calendarView) {
            web.setToolbarItemVisible(1, true);
            web.setToolbarItemVisible(6, true);
        }
        if (c.contains("delete")) {
            web.setToolbarItemVisible(2, true);
        }
        if (c.contains("newappt")) {
            web.setToolbarItemVisible(3, true);
        }
        if (c.contains("invite")) {
            web.setToolbarItemVisible(4, true);
        }
        if (c.contains("send")) {
            web.setToolbarItemVisible(5, true);
        }
        if (appointment) {
            web.setToolbarItemVisible(7, true);
        }
        web.showWebView();
    }

    /** Adds the open appointment to the device's calendar; times as the page writes them. */
    @JavascriptInterface
    public void eventPars(String subject, String place, String start, String end) {
        final Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, subject)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, place);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        try {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, format.parse(start).getTime());
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, format.parse(end).getTime());
        } catch (Exception e) {
            OwaHelper.logDebug(tag, "eventPars.time:" + start + "-" + end);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }
}
