/*
 * Resolves classes by name at run time so shared code can reach whichever of two candidate classes
 * is present. Each getter passes a first choice and a fallback to findClass, and null is returned
 * when neither loads.
 */
package it.bridelin.offline.common;

import android.util.Log;

public class ClassResolver
{
    public static Class getNoteEditClass()
    {
        return findClass("it.bridelin.offline.list.NoteEdit","it.bridelin.offline.common.list.NoteEdit");
    }
    public static Class getViewLinkClass()
    {
        return  findClass("it.bridelin.offline.common.ViewLinkContainer","it.bridelin.offline.common.ViewLink");
    }

    public static Class getOffLineClass()
    {
        return  findClass("it.bridelin.offline.list.OffLine","it.bridelin.offlinepro.list.OfflineAdFree");
    }
    @SuppressWarnings("rawtypes")
    private static Class findClass(String className,String defClassName)
    {
        Class cls;
        // Any Throwable from the first lookup, linkage errors included, leads on to the fallback
        // name.
        try
        {
            cls = Class.forName(className);
        }
        catch (Throwable t1)
        {

            try
            {
                cls = Class.forName(defClassName);
            }
            catch (Exception ee)
            {
                Log.e("OffLine", "class Not found: " + defClassName);
                cls =null;
            }
        }
        return cls;
    }
}
