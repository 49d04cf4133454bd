/*
 * Parses region.json once into a static array that every instance shares, then runs three linked
 * NumberPickers over it. A province change refills the cities, which in turn refills the
 * districts, and each refilled picker goes back to index 0. The chosen items are read back by
 * picker index from the shared array, so each picker's range must match the list it was last
 * filled from.
 */
package com.elvorio.wsy.dlg;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;


/**
 * Bottom sheet that picks a province, a city and a district from assets/region.json. After it is
 * dismissed, isOK tells whether 确定 was tapped, and the three names hold the choice.
 */
public class DlgRegion extends Dialog implements View.OnClickListener, NumberPicker.OnValueChangeListener {
	/**
	 * Set by provinces() and kept for the life of the process; province() and city() read it
	 * directly, so it must be loaded before any picker callback, which the constructor's
	 * provinces(context) call ensures.
	 */
	private static JSONArray sProvinces;

	/**
	 * Stays false when the sheet is closed by the cancel button or any other way; only the OK
	 * branch of onClick sets it.
	 */
	public boolean isOK = false;
	public String mProvinceName = "";
	public String mCityName = "";
	public String mDistrictName = "";

	private NumberPicker npProvince, npCity, npDistrict;

	public DlgRegion(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dlg_region);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		findViewById(R.id.tvRegionOk).setOnClickListener(this);
		findViewById(R.id.tvRegionCancel).setOnClickListener(this);

		npProvince = (NumberPicker) findViewById(R.id.npProvince);
		npCity = (NumberPicker) findViewById(R.id.npCity);
		npDistrict = (NumberPicker) findViewById(R.id.npDistrict);
		npProvince.setOnValueChangedListener(this);
		npCity.setOnValueChangedListener(this);
		fill(npProvince, provinces(context));
		fillCities();
	}

	/**
	 * Synchronized so that dialogs built on two threads parse only once; if opening or parsing
	 * fails it stores an empty array, which is then kept and not read again.
	 */
	private static synchronized JSONArray provinces(Context context) {
		if (sProvinces == null) {
			try {
				sProvinces = JSON.parseArray(Utils.convertStreamToString(context.getAssets().open("region.json"), "UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
				sProvinces = new JSONArray();
			}
		}
		return sProvinces;
	}

	private JSONObject province() {
		return sProvinces.getJSONObject(npProvince.getValue());
	}

	private JSONObject city() {
		// Indexes the current province's "cities" by npCity's value, so fillCities must already
		// have run for this province.
		return province().getJSONArray("cities").getJSONObject(npCity.getValue());
	}

	/**
	 * Cities come first because fillDistricts reads city() through npCity's value, which fill has
	 * just reset to 0.
	 */
	private void fillCities() {
		fill(npCity, province().getJSONArray("cities"));
		fillDistricts();
	}

	private void fillDistricts() {
		fill(npDistrict, city().getJSONArray("districts"));
	}

	// Shows the names of the items (strings, or objects with a "name") and selects the first.
	private static void fill(NumberPicker picker, JSONArray items) {
		String[] names = new String[items.size()];
		for (int i = 0; i < names.length; i++) {
			Object item = items.get(i);
			names[i] = item instanceof JSONObject ? ((JSONObject) item).getString("name") : String.valueOf(item);
		}
		// The old names must go before the range shrinks, or the picker reads past their end.
		picker.setDisplayedValues(null);
		picker.setMinValue(0);
		// With 3 names the range is 0..2; with none, Math.max holds it at 0..0, and the line below
		// shows one blank entry.
		picker.setMaxValue(Math.max(0, names.length - 1));
		picker.setDisplayedValues(names.length > 0 ? names : new String[] { "" });
		picker.setValue(0);
		picker.setWrapSelectorWheel(false);
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// Only the province and city pickers have this listener, since a district change refills
		// nothing.
		if (picker == npProvince) {
			fillCities();
		} else if (picker == npCity) {
			fillDistricts();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tvRegionOk) {
			mProvinceName = province().getString("name");
			mCityName = city().getString("name");
			// Districts are read as plain strings at npDistrict's index, not through a "name"
			// field.
			mDistrictName = city().getJSONArray("districts").getString(npDistrict.getValue());
			isOK = true;
		}
		dismiss();
	}
}
