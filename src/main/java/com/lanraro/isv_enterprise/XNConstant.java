/*
 * LANGUAGE is read once when the class loads, so HOST keeps that language even if the default
 * locale later changes.
 */
package com.lanraro.isv_enterprise;

import java.util.Locale;

public class XNConstant {

    public static final String LANGUAGE = Locale.getDefault().getLanguage();// 语言
    public static final String HOST="http://app.example/?lang="+LANGUAGE;// 地址

    public static final String URL_UPDATE_DOMAIN = "http://updates.example";

    public static final String URL_UPDATE_VERSION = URL_UPDATE_DOMAIN + "/public_interface/xml/pub_apps_details.aspx?appId=YOUR_APP_ID";

}
