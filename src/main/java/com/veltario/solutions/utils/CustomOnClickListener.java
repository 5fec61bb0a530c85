/*
 * Click listener that captures a position, an icon list and, depending on the constructor, a
 * second position and a field map. On click it hands these to an OnCustomClickListener.
 */
package com.veltario.solutions.utils;

import android.view.View;

import com.veltario.solutions.entities.Field;

import java.util.LinkedHashMap;
import java.util.LinkedList;

public class CustomOnClickListener implements View.OnClickListener {
	private int position;
	private int secondPos;
	private OnCustomClickListener callback;
	private LinkedHashMap<String, Field> hashFields;
	private LinkedList<String> prefIcons;

	/**
	 * Leaves secondPos at 0 and hashFields null.
	 */
	public CustomOnClickListener(OnCustomClickListener callback, int pos, LinkedList<String> prefIcons) {
		this.position = pos;
		this.prefIcons = prefIcons;

		this.callback = callback;
	}

	public CustomOnClickListener(OnCustomClickListener callback, int pos, int second_pos, LinkedList<String> prefIcons,
			LinkedHashMap<String, Field> hashFields) {

		this.position = pos;
		this.secondPos = second_pos;
		this.prefIcons = prefIcons;
		this.hashFields = hashFields;
		this.callback = callback;
	}

	/**
	 * Leaves secondPos at 0.
	 */
	public CustomOnClickListener(OnCustomClickListener callback, int pos, LinkedList<String> prefIcons,
			LinkedHashMap<String, Field> hashFields) {

		this.position = pos;

		this.prefIcons = prefIcons;
		this.hashFields = hashFields;
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {

		// Each click calls all three callback overloads in this order, whatever constructor was
		// used, so the callback gets the default values for anything never set.
		callback.OnCustomClick(v, position, prefIcons);
		callback.OnCustomClick(v, position, secondPos, prefIcons, hashFields);
		callback.OnCustomClick(v, position, prefIcons, hashFields);

	}

}
