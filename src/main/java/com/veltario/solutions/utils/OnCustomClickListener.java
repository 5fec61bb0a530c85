/*
 * Callback with three overloads that CustomOnClickListener calls in turn on each click, so an
 * implementation receives all three calls for every click.
 */
package com.veltario.solutions.utils;

import android.view.View;

import com.veltario.solutions.entities.Field;

import java.util.LinkedHashMap;
import java.util.LinkedList;

public interface OnCustomClickListener {

	public void OnCustomClick(View v, int pos,LinkedList<String> prefIcons);
	
	public void OnCustomClick(View v, int pos, int second_pos,LinkedList<String> prefIcons,LinkedHashMap<String, Field> hashFields);
	
	public void OnCustomClick(View v, int pos,LinkedList<String> prefIcons,LinkedHashMap<String, Field> hashFields);
	


}
