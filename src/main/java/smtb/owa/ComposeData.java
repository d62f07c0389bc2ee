package smtb.owa;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a mail being composed.
 */
public class ComposeData {
    public String to;
    public String cc;
    public String bcc;
    public String subject;
    public String body;
    public boolean important = false;
    public boolean notImportant = false;

    public ComposeData(String to, String cc, String bcc, String subject, String body) {
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.subject = subject;
        this.body = body;
    }

    // "a, b;;c " becomes "a; b; c"
    private static String normalizeAddresses(String addresses) {
        List<String> list = new ArrayList<String>();
        for (String s : addresses.split("[,;]")) {
            s = s.trim();
            if (s.length() > 0) {
                list.add(s);
            }
        }
        return TextUtils.join("; ", list);
    }

    public void normalize() {
        to = normalizeAddresses(to);
        cc = normalizeAddresses(cc);
        bcc = normalizeAddresses(bcc);
    }

    public boolean hasRecipients() {
        return normalizeAddresses(to).length() > 0
                || normalizeAddresses(cc).length() > 0
                || normalizeAddresses(bcc).length() > 0;
    }
}
