/*
 * Holds the app's web page and REST endpoint addresses as compile-time string constants, so each
 * use is inlined where it appears. WEB lists pages, mostly built on web_url, and API lists service
 * endpoints, most built on api_url.
 */
package com.garteria.mobile.newapps;

public class Constants {

    public class WEB {
        public static final String web_url = "https://app.portal.example/#/";
        public static final String new_web_url = "https://customer.portal.example/";

        /**
         * Contains a %s for String.format; formatted with a value X, it yields new_web_url
         * followed by auth?a=X&to=/after-sales-service.
         */
        public static final String repair_sap = new_web_url + "auth?a=%s&to=/after-sales-service";

        public static final String repair = web_url + "repair";
        public static final String drawing = web_url + "drawing";
        /**
         * Written out in full, but it has the same value as new_web_url followed by auth.
         */
        public static final String new_payment = "https://customer.portal.example/auth";
        public static final String payment = web_url + "payment";
        public static final String period_payment = web_url + "payment/period";
        public static final String case_payment = web_url + "case/period";
        public static final String point = web_url + "credit";
        public static final String profile = web_url + "user/profile";
        public static final String contacts = web_url + "contacts";
        public static final String facility = web_url + "facility";
        public static final String gas = web_url + "gas";
    }

    public class API {
        public static final String api_url = "https://app.portal.example/api/v1.4/";
        /**
         * Contains a %s that String.format fills with the Identifier value.
         */
        public static final String old_api_url = "https://legacy.portal.example/GetXML.aspx?Function=RepairSubmit&Identifier=%s";
        /**
         * config, mails_read and home use the v1.7 path directly instead of api_url, which points
         * at v1.4.
         */
        public static final String config = "https://app.portal.example/api/v1.7/config";
        public static final String billboard = api_url + "billboard";
        /**
         * Built from billboard, so it resolves to the v1.4 base followed by billboard/read.
         */
        public static final String read = billboard + "/read";
        public static final String repair = api_url + "repair";
        public static final String repair_close = api_url + "repair/close";
        public static final String mails = api_url + "mails";
        public static final String mails_read = "https://app.portal.example/api/v1.7/mail/read";
        public static final String login = api_url + "login";
        public static final String bind = api_url + "bind";
        public static final String chpwd = api_url + "chpwd";
        public static final String forgot = api_url + "forgot";
        public static final String regist = api_url + "notification";
        public static final String newcases = api_url + "newcases";
        public static final String home = "https://app.portal.example/api/v1.7/home";
        public static final String upload_image = api_url + "image/upload";
        public static final String garteria_api = "https://signin.portal.example/index.html";
    }
}
