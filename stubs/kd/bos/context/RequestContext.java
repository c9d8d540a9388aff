/* Stand-in for the platform's context of the current request: its language and user. */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private Lang lang = Lang.zh_CN;
    private long currUserId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
