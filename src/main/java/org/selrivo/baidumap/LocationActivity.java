/*
 * Runs one screen whose mode is fixed in onCreate by the intent's call_type: 3 selects picking,
 * and every other value selects the read-only view. The latitude and longitude fields are shared
 * between the location callback, showCoord and the confirm handler, so the last fix received is
 * the one returned. In pick mode each locate() starts the client, and the listener stops it on the
 * first answer, so one press yields one fix. onDestroy stops the client again in case no answer
 * came.
 */
package org.selrivo.baidumap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.elvorio.wsy.R;

/**
 * A place on the map. The map itself (a renderer) is stood in for by the coordinates.
 * call_type 0 shows the point it is given ("latitude", "longitude", "strAddress").
 * call_type 3 picks a place: the Baidu location client fills in where the phone is, the user may
 * correct the address, and 确定 returns RESULT_OK with "latitude", "longitude" and "address".
 */
public class LocationActivity extends Activity implements View.OnClickListener {

	/**
	 * Read once in onCreate; only the value 3 turns on the confirm and locate buttons and creates
	 * the location client.
	 */
	private int callType;
	/**
	 * Stays empty until a fix arrives, so confirming before any fix returns empty coordinates
	 * along with the typed address.
	 */
	private String latitude = "";
	private String longitude = "";

	private TextView tvCoord;
	private EditText etAddress;
	/**
	 * Created only in pick mode and null otherwise, which is why onDestroy checks it before
	 * stopping.
	 */
	private LocationClient mLocationClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selrivo_location);

		callType = getIntent().getIntExtra("call_type", 0);
		tvCoord = (TextView) findViewById(R.id.tvLocationCoord);
		etAddress = (EditText) findViewById(R.id.etLocationAddress);
		findViewById(R.id.btnLocationBack).setOnClickListener(this);

		if (callType == 3) {
			((TextView) findViewById(R.id.tvLocationTitle)).setText("选择位置");
			findViewById(R.id.btnLocationOK).setVisibility(View.VISIBLE);
			findViewById(R.id.btnLocationOK).setOnClickListener(this);
			findViewById(R.id.btnLocationLocate).setVisibility(View.VISIBLE);
			findViewById(R.id.btnLocationLocate).setOnClickListener(this);

			mLocationClient = new LocationClient(this);
			mLocationClient.registerLocationListener(new BDLocationListener() {
				@Override
				public void onReceiveLocation(BDLocation location) {
					// Stopping on the first answer makes each start() deliver a single result; the
					// locate button starts it again.
					mLocationClient.stop();
					// A fix without a district counts as no fix: the previous coordinates stay and
					// the user is asked to type the address instead.
					if (location == null || location.getDistrict() == null) {
						tvCoord.setText("定位失败，请输入地址");
						return;
					}
					latitude = String.valueOf(location.getLatitude());
					longitude = String.valueOf(location.getLongitude());
					// Replaces whatever is in the address box, so locating again overwrites an
					// address the user edited.
					etAddress.setText(String.format("%s %s %s", location.getProvince(), location.getCity(),
							location.getDistrict()));
					showCoord();
				}
			});
			LocationClientOption option = new LocationClientOption();
			option.setIsNeedAddress(true);
			option.setOpenGps(true);
			// bd09ll asks for latitude and longitude in Baidu's coordinate system, so the returned
			// numbers are in that system.
			option.setCoorType("bd09ll");
			mLocationClient.setLocOption(option);
			// The listener and options are set before this first start, so the first fix is
			// handled and carries the address fields.
			locate();
		} else {
			((TextView) findViewById(R.id.tvLocationTitle)).setText("位置信息");
			latitude = getIntent().getStringExtra("latitude");
			longitude = getIntent().getStringExtra("longitude");
			etAddress.setText(getIntent().getStringExtra("strAddress"));
			// In view mode the address is shown but cannot be edited.
			etAddress.setEnabled(false);
			showCoord();
		}
	}

	private void locate() {
		tvCoord.setText("正在定位…");
		mLocationClient.start();
	}

	private void showCoord() {
		tvCoord.setText("纬度 " + latitude + "\n经度 " + longitude);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnLocationOK) {
			String address = etAddress.getText().toString().trim();
			// Only the address is required; confirming without a fix still returns the empty
			// coordinates.
			if (address.length() == 0) {
				Toast.makeText(this, "请输入地址", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent data = new Intent();
			data.putExtra("latitude", latitude);
			data.putExtra("longitude", longitude);
			data.putExtra("address", address);
			setResult(RESULT_OK, data);
			finish();
		} else if (id == R.id.btnLocationLocate) {
			locate();
		} else {
			// Any other click, here the back button, ends the screen without setting a result.
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (mLocationClient != null) mLocationClient.stop();
		super.onDestroy();
	}
}
