package com.velteno.libterms;

import java.util.ArrayList;

/**
 * Optional theme of the terms dialog: drawable resource ids and colours. A null field keeps the
 * layout's own styling.
 */
public class TermsUIConfig
{
    /**
     * These are boxed so that null can mean "not set" rather than resource id or colour 0.
     */
    public Integer acceptButtonBackgroundImage;
    public Integer activityBackgroundImage;
    public Integer ageSeekBarThumbImage;
    public Integer ageSeekBarProgressImage;
    public Integer ageSeekBarTextBackgroundImage;
    public Integer labelColor;
    public Integer ageSeekBarTextColor;
    public Integer linkTextColor;
    public Integer acceptButtonTextColor;

    /**
     * The fields in a fixed order, so the theme can travel in an intent or a bundle.
     */
    public ArrayList<Integer> uiConfigAsArrayList()
    {
        // This order must match the indices in uiConfigFromList. Null fields are kept as null
        // entries so the positions never shift.
        ArrayList<Integer> list = new ArrayList<>();
        list.add(acceptButtonBackgroundImage);
        list.add(activityBackgroundImage);
        list.add(ageSeekBarThumbImage);
        list.add(ageSeekBarProgressImage);
        list.add(ageSeekBarTextBackgroundImage);
        list.add(labelColor);
        list.add(ageSeekBarTextColor);
        list.add(linkTextColor);
        list.add(acceptButtonTextColor);
        return list;
    }

    public static TermsUIConfig uiConfigFromList(ArrayList<Integer> list)
    {
        TermsUIConfig config = new TermsUIConfig();
        // The list needs at least 9 entries, or get throws IndexOutOfBoundsException. A null entry
        // leaves that field on the layout's styling.
        config.acceptButtonBackgroundImage = list.get(0);
        config.activityBackgroundImage = list.get(1);
        config.ageSeekBarThumbImage = list.get(2);
        config.ageSeekBarProgressImage = list.get(3);
        config.ageSeekBarTextBackgroundImage = list.get(4);
        config.labelColor = list.get(5);
        config.ageSeekBarTextColor = list.get(6);
        config.linkTextColor = list.get(7);
        config.acceptButtonTextColor = list.get(8);
        return config;
    }
}
