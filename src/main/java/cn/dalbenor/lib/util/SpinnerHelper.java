/*
 * Looks up a string's index among a Spinner's items, giving -1 when absent or on null input, and
 * selects the item at that index.
 */
package cn.dalbenor.lib.util;

import android.widget.Spinner;

public class SpinnerHelper
{
	public static int getItemPosition(Spinner pSpinner, String pItem)
	{
		if(pSpinner == null || pItem == null) return -1;
		
		for(int i = 0;i < pSpinner.getCount();i++)
		{
			// The cast needs String items; with duplicates, the lowest index wins.
			if(pItem.equals((String)pSpinner.getItemAtPosition(i)))
			{
				return i;
			}
		}
		return -1;
	}
	
	public static void selectItem(Spinner pSpinner, String pItem)
	{
		if(pSpinner != null)
		{
			pSpinner.setSelection(getItemPosition(pSpinner,pItem));
		}
	}
}
