/*
 * Looks up resource ids by name and type through getIdentifier, using a Resources object and a
 * package name held in static fields that init fills and destroy clears. Before init, or after
 * destroy, every id getter returns 0, getDrawable returns null and the string getters return the
 * name wrapped as "!!name!!". An id of 0 also means the name was not found, and the string, plural
 * and drawable getters check for it before fetching a value.
 */
package com.if2.plugin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class ResourcesUtilCtrol {
    /**
     * Shared by all callers of the class; null means init has not run or destroy has cleared it.
     */
    private static Resources resources;
    private static String defaultPackage;

    //R.menu.id
    public static int getMenu(String menu){
        return (resources == null) ? 0 : resources.getIdentifier(menu, "menu", defaultPackage);
    }

    //R.anim.id
    public static int getAnim(String anim){
        return (resources == null) ? 0 : resources.getIdentifier(anim, "anim", defaultPackage);
    }

    //R.color.id
    public static int getColor(String color){
        return (resources == null) ? 0 : resources.getIdentifier(color, "color", defaultPackage);
    }

    public static int getDrawableId(String drawable){
        return (resources == null) ? 0 : resources.getIdentifier(drawable, "drawable", defaultPackage);
    }

    public static int getdimen(String dimen){
        return (resources == null) ? 0 : resources.getIdentifier(dimen, "dimen", defaultPackage);
    }

    public static int getLayout(String layout){
        return (resources == null) ? 0 : resources.getIdentifier(layout, "layout", defaultPackage);
    }
    
    static int getPlurals(String plurals) {
        return (resources == null) ? 0 : resources.getIdentifier(plurals, "plurals", defaultPackage);
    }
    
    public static int getId(String id){
        return (resources == null) ? 0 : resources.getIdentifier(id, "id", defaultPackage);
    }

    public static int getString(String ident){
        return (resources == null) ? 0 : resources.getIdentifier(ident, "string", defaultPackage);
    }

    public static String getRString(String ident){
        if (resources == null) {
            return "!!"+ident+"!!";
        }

        int resId = getString(ident);
        // An unknown name yields an empty string here, whereas getStringOrPlaceholder returns the
        // placeholder: ident "title" with no such string gives "" here and "!!title!!" there.
        return (resId == 0) ? "" : resources.getString(resId);
    }
    
    //R.array.id
    public static int getArray(String ident){
        return (resources == null) ? 0 : resources.getIdentifier(ident, "array", defaultPackage);
    }

    public static int getStyle(String ident){
        return (resources == null) ? 0 : resources.getIdentifier(ident, "style", defaultPackage);
    }
    public static int getXml(String ident){
        return (resources == null) ? 0 : resources.getIdentifier(ident, "xml", defaultPackage);
    }

    public static Drawable getDrawable(String ident) {
        if (resources == null) {
            return null;
        }
        int resId = getDrawableId(ident);
        return (resId == 0) ? null : resources.getDrawable(resId);
    }

    public static String getStringOrPlaceholder(String ident){
        if (resources == null) {
            return "!!"+ident+"!!";
        }

        int resId = getString(ident);
        return (resId == 0) ? ("!!"+ident+"!!") : resources.getString(resId);
    }

    public static String getQuantityString(String ident, int quant, Object[] args) {
        if (resources == null) {
            return "!!"+ident+"!!";
        }

        int resId = getPlurals(ident);
        // quant selects the plural form and args fill that form's format arguments; an unknown
        // plurals name returns the placeholder instead.
        return (resId == 0) ? ("!!"+ident+"!!") : resources.getQuantityString(resId, quant, args);
    }

    /**
     * Package-private, unlike init; afterwards lookups fall back to 0, null or the placeholder
     * until init runs again.
     */
    static void destroy(){
        resources = null;
        defaultPackage = null;
    }

    /**
     * A later call replaces both fields, so every lookup then searches that context's package.
     */
    public static void init(Context ctx){
        resources = ctx.getResources();
        defaultPackage = ctx.getPackageName();
    }
}
