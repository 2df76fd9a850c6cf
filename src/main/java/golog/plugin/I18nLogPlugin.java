/*
 * Base class for localization hooks. Creating any subclass instance registers it as the global
 * I18n.PLUGIN, replacing whatever was there before. Only sessionLocale must be implemented; the
 * other hooks default to doing nothing or returning null.
 */
package golog.plugin;

import golog.core.I18n;
import golog.core.Model;
import golog.core.ModelField;

import java.util.Date;
import java.util.Locale;

/**
 * 日志文字的国际化插件,各方法返回null时表示不做本地化
 */
public abstract class I18nLogPlugin {

    /**
     * 注册
     */
    public I18nLogPlugin() {
        // Each constructed instance overwrites I18n.PLUGIN, so the last one created is the one in
        // effect.
        I18n.PLUGIN = this;
    }

    /**
     * 返回会话绑定的Locale
     */
    public abstract Locale sessionLocale();

    /**
     * Empty by default. Subclasses may override it to react to the session locale.
     */
    public void localCallback(Locale sessionLocale) {
    }

    public String formatDate(Locale locale, Date date, boolean hasTimePart) {
        return null;
    }

    public String operationStr(Locale locale, String value, Object[] args) {
        return null;
    }

    public String detailOfAction(Locale locale, String actionName) {
        return null;
    }

    public String detailField(Locale locale, Model model, ModelField field) {
        return null;
    }

    /**
     * The three detail hooks differ by which values they receive: both old and new, only new, or
     * only old.
     */
    public String detailUpdateTo(Locale locale, String fieldName, String oldValue, String newValue) {
        return null;
    }

    public String detailSetTo(Locale locale, String fieldName, String newValue) {
        return null;
    }

    public String detailResetFrom(Locale locale, String fieldName, String oldValue) {
        return null;
    }

}
