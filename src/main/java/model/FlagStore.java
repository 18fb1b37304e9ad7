/*
 * Keeps named boolean flags in a static map that lives as long as the process.
 */
package model;

import java.util.HashMap;

public abstract class FlagStore
{

   private static HashMap flags;

   /**
    * A key that was never set reads as false.
    */
   public static boolean getFlag(String key)
   {
      boolean result = false;

      if(!flags.containsKey(key))
         return result;
      else
         return ( (Boolean)flags.get(key) ).booleanValue();
   }

   /**
    * Setting a key again overwrites its earlier value.
    */
   public static void setFlag(String key, boolean value)
   {
      flags.put(key, Boolean.valueOf(value));
   }

   public FlagStore()
   {
   }

   static
   {
     flags = new HashMap();
   }

}
