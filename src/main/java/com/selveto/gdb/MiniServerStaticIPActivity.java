/*
 * Loads the box's static IP setting and port on a background thread and fills the form. On Save it
 * validates the form on the UI thread, then sends either DHCP or the static addresses, followed by
 * the port. Addresses travel as four raw bytes each and are converted to and from dotted text
 * here. The port is written only after the address change succeeded, and success asks the user to
 * restart the box.
 */
package com.selveto.gdb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.selveto.util.DialogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The box's own network settings: a static IP address, mask and gateway or DHCP, and the port it
 * listens on. The static IP setting reads as 13 bytes: 1 when static, then address, mask and
 * gateway.
 */
public class MiniServerStaticIPActivity extends Activity {

	private DOControlProtocolInterface _protocol;
	private final ExecutorService _executor = Executors.newSingleThreadExecutor();
	private Handler _uihandler = new Handler();
	private EditText _ipText;
	private EditText _maskText;
	private EditText _gatewayText;
	private EditText _portText;
	private CheckBox _dhcpCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.miniserverstaticip);
		setTitle("Device Network Settings");
		_protocol = ((GDBApp) getApplication()).getControlProtocol();
		_ipText = (EditText) findViewById(R.id.miniserveripaddress);
		_maskText = (EditText) findViewById(R.id.miniservermask);
		_gatewayText = (EditText) findViewById(R.id.miniservergateway);
		_portText = (EditText) findViewById(R.id.miniserverport);
		_dhcpCheckBox = (CheckBox) findViewById(R.id.miniserverdhcp);

		_executor.submit(new Runnable() {
			public void run() {
				final byte[] setting = new byte[13];
				// These arrays are out-parameters the protocol fills, and because they are final
				// the posted Runnable can read them.
				final int[] port = new int[1];
				final boolean read = _protocol.readGDBStaticIPSetting(setting) == ERRORCODE.DO_OK
						&& _protocol.readGDBPortSetting(port) == ERRORCODE.DO_OK;
				_uihandler.post(new Runnable() {
					public void run() {
						if (!read) {
							DialogUtil.showAlert("Failed to read the device network settings", MiniServerStaticIPActivity.this);
							return;
						}
						// A first byte of 0 means not static, so DHCP is checked; any other value
						// leaves it unchecked.
						_dhcpCheckBox.setChecked(setting[0] == 0);
						// Offsets 1, 5 and 9 step over the flag byte and then 4 bytes per address.
						_ipText.setText(addressToString(setting, 1));
						_maskText.setText(addressToString(setting, 5));
						_gatewayText.setText(addressToString(setting, 9));
						_portText.setText("" + port[0]);
					}
				});
			}
		});

		findViewById(R.id.miniserversave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.miniserverservicename).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MiniServerStaticIPActivity.this, MiniServerServiceNameActivity.class));
			}
		});
	}

	private static String addressToString(byte[] bytes, int offset) {
		// & 0xff turns Java's signed bytes back into 0 to 255, so byte -64 prints as 192.
		return (bytes[offset] & 0xff) + "." + (bytes[offset + 1] & 0xff) + "." + (bytes[offset + 2] & 0xff) + "."
				+ (bytes[offset + 3] & 0xff);
	}

	/**
	 * Four parts of 0 to 255, or null when a part is empty, not a number or over 255.
	 */
	private static byte[] parseAddress(String text) {
		// The -1 limit keeps trailing empty parts. So 1.2.3. splits into four parts with an empty
		// last one, which fails parsing instead of passing as three.
		String[] parts = text.trim().split("\\.", -1);
		if (parts.length != 4) {
			return null;
		}
		byte[] address = new byte[4];
		for (int i = 0; i < 4; i++) {
			try {
				int value = Integer.parseInt(parts[i]);
				if (value < 0 || value > 255) {
					return null;
				}
				// Values 128 to 255 wrap to negative bytes: 200 becomes -56, which addressToString
				// reads back as 200.
				address[i] = (byte) value;
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return address;
	}

	private void save() {
		final int port;
		try {
			port = Integer.parseInt(_portText.getText().toString().trim());
		} catch (NumberFormatException e) {
			DialogUtil.showAlert("Port can not be empty", this);
			return;
		}
		if (port < 1 || port > 65535) {
			DialogUtil.showAlert("Port must be 1 to 65535", this);
			return;
		}
		final boolean dhcp = _dhcpCheckBox.isChecked();
		final byte[] ip = parseAddress(_ipText.getText().toString());
		final byte[] mask = parseAddress(_maskText.getText().toString());
		final byte[] gateway = parseAddress(_gatewayText.getText().toString());
		// Addresses are parsed even with DHCP but are only required when static; with DHCP they
		// are never sent.
		if (!dhcp && (ip == null || mask == null || gateway == null)) {
			DialogUtil.showAlert("IP address, mask and gateway need four numbers of 0 to 255", this);
			return;
		}
		_executor.submit(new Runnable() {
			public void run() {
				// The port update runs only after the address update succeeded, so a failure stops
				// before the port changes.
				ERRORCODE error = dhcp ? _protocol.enableDHCP() : _protocol.setStaticIp(ip, mask, gateway);
				if (error == ERRORCODE.DO_OK) {
					error = _protocol.updatePortNumber(port);
				}
				final boolean saved = error == ERRORCODE.DO_OK;
				_uihandler.post(new Runnable() {
					public void run() {
						DialogUtil.showAlert(saved ? "Saved, please restart the Garage Door Buddy Box."
								: "Failed to save the device network settings", MiniServerStaticIPActivity.this);
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		_executor.shutdown();
	}
}
