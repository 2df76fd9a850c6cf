/*
 * Builds the sentences of detail logs. Each method first resolves the field label, taking the
 * plugin's detailField if it is not null and otherwise the field's explain. It then asks the
 * plugin for the sentence and falls back to a built-in template. PLUGIN is a volatile static; null
 * means defaults only.
 */
package golog.core;

import golog.plugin.I18nLogPlugin;

import java.util.Locale;

/**
 * 明细日志文字: 先问国际化插件, 插件不存在或返回null时使用默认文字
 */
public class I18n {

	public static volatile I18nLogPlugin PLUGIN;

	/**
	 * Hands the locale to the plugin; does nothing when no plugin is set.
	 */
	public static void callback(Locale locale) {
		if (PLUGIN != null) {
			PLUGIN.localCallback(locale);
		}
	}

	public static String detailUpdate(Locale locale, Model model, ModelField field, String oldValue, String newValue) {
		String fieldName = fieldName(locale, model, field);
		String ret = PLUGIN != null ? PLUGIN.detailUpdateTo(locale, fieldName, oldValue, newValue) : null;
		// Example without a plugin: explain "order status", old value created and new value paid
		// give "order status由created修改为paid".
		return ret != null ? ret : String.format("%s由%s修改为%s", fieldName, oldValue, newValue);
	}

	public static String detailDelete(Locale locale, Model model, ModelField field, String oldValue) {
		String fieldName = fieldName(locale, model, field);
		String ret = PLUGIN != null ? PLUGIN.detailResetFrom(locale, fieldName, oldValue) : null;
		return ret != null ? ret : String.format("%s由%s清空", fieldName, oldValue);
	}

	public static String detailInsert(Locale locale, Model model, ModelField field, String newValue) {
		String fieldName = fieldName(locale, model, field);
		String ret = PLUGIN != null ? PLUGIN.detailSetTo(locale, fieldName, newValue) : null;
		return ret != null ? ret : String.format("%s设置为%s", fieldName, newValue);
	}

	private static String fieldName(Locale locale, Model model, ModelField field) {
		String ret = PLUGIN != null ? PLUGIN.detailField(locale, model, field) : null;
		return ret != null ? ret : field.getExplain();
	}

}
