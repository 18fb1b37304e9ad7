/*
 * Holds a firmware release's publish IDs and its release notes in English and Chinese.
 */
package cn.dalbenor.lib.bluetooth.dfu;

import android.content.Context;

import cn.dalbenor.lib.util.LanguageAndCountry;

public class FirmwarePublishInfo
{
    public int latestPublishID;
    public String publishIDs = null;
    public String whatsNew_EN = null;
    public String whatsNew_CN = null;

    public String getWhatsNew(Context c){
        // The Chinese notes are returned only for zh_CN; every other environment gets English.
        String lang_country = LanguageAndCountry.getLanguageEnv();
        if(lang_country.equals(LanguageAndCountry.zh_CN))
            return whatsNew_CN;
        return whatsNew_EN;
    }
}
