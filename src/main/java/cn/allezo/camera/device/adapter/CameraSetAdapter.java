/*
 * Supplies the rows of the camera settings list. Rows are appended as items or headers, and header
 * positions are kept in set so that getItemViewType picks one of two layouts. getView builds each
 * row from its position, since every position has fixed content. It reads current values from a
 * DVConfig and turns numeric codes into labels through ShowSetValue. Toggle rows report changes
 * through CommandListener with their position and new state. The order in which the caller adds
 * rows must match the positions hard-coded in getView.
 */
package cn.allezo.camera.device.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.allezo.camera.device.data.DVConfig;
import cn.allezo.cameradv.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class CameraSetAdapter extends BaseAdapter {
	public static class ViewHolder {
		public TextView tv_name;
		public TextView tv_value;
		public TextView tv_value_newline;
		public ImageView iv_Icon, iv_more;
		public ToggleButton mTogBtn;
	}

	/**
	 * Labels indexed by the resolution code, used for DVMODEL 1, 2 and 5; code 2 shows
	 * "1920*1080/60F".
	 */
	public static final String videoResolution[] = new String[] {
			"2560*1440/30F", "2304*1296/30F", "1920*1080/60F", "1920*1080/30F",
			"1280*720/60F", "2560*1440/30F(HDR)", "1920*1080/30F(HDR)" };
	/**
	 * The shorter list used for DVMODEL 3 and 4, where code 1 is "1920*1080/30F".
	 */
	public static final String videoResolutionLV180[] = new String[] {
			"2304*1296/30F", "1920*1080/30F", "1280*720/60F",
			"1920*1080/30F(HDR)" };
	private ArrayList<String> data = new ArrayList<String>();
	/**
	 * Holds the data indexes of header rows; a TreeSet keeps each index once and answers contains
	 * quickly.
	 */
	private TreeSet<Integer> set = new TreeSet<Integer>();
	private LayoutInflater inflater;
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;
	/**
	 * Two view types, so ListView keeps separate pools for items and headers.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
	private DVConfig mConfig;
	private Context mContext;
	/**
	 * Indexed by the time zone code: 0 is "UTC-12:00", 12 is "UTC" and 24 is "UTC+12:00".
	 */
	private final String[] TimeZoom = { "UTC-12:00", "UTC-11:00", "UTC-10:00",
			"UTC-9:00", "UTC-8:00", "UTC-7:00", "UTC-6:00", "UTC-5:00",
			"UTC-4:00", "UTC-3:00", "UTC-2:00", "UTC-1:00", "UTC",
			"UTC+1:00", "UTC+2:00", "UTC+3:00", "UTC+4:00", "UTC+5:00",
			"UTC+6:00", "UTC+7:00", "UTC+8:00", "UTC+9:00", "UTC+10:00",
			"UTC+11:00", "UTC+12:00" };

	public CameraSetAdapter(Context context) {
		this.mContext = context;
		this.inflater = LayoutInflater.from(context);
		this.mConfig = new DVConfig(mContext);
	}

	public void addItem(final String item) {
		data.add(item);
	}

	public void addSeparatorItem(final String item) {
		data.add(item);
		// The index is taken after the add, so the third row added, a header, is recorded as 2.
		set.add(data.size() - 1);
	}

	@Override
	public int getItemViewType(int position) {
		return set.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Header rows inflate a layout that fills only tv_name, so the branches below for
		// positions 0 and 5 touch only that field.
		int type = getItemViewType(position);

		// a fresh view is always inflated, recycled views are not reused
		if (true) {
			holder = new ViewHolder();
			switch (type) {
			case TYPE_ITEM:
				convertView = inflater.inflate(R.layout.listview_item, null);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.iv_Icon = (ImageView) convertView
						.findViewById(R.id.iv_item_icon);
				holder.iv_more = (ImageView) convertView
						.findViewById(R.id.iv_more);
				holder.mTogBtn = (ToggleButton) convertView
						.findViewById(R.id.mTogBtn);
				holder.tv_value = (TextView) convertView
						.findViewById(R.id.tv_select_value);
				break;
		
			case TYPE_SEPARATOR:
				convertView = inflater.inflate(
						R.layout.listview_item_header, null);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.item_header);
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every view is fresh, so a field set to GONE for one row never carries over to another;
		// positions with no branch here keep their layout defaults.
		if (position == 0) {
			holder.tv_name.setText(mContext.getString(R.string.video_and_audio));

		} else if (position == 1) {
			holder.tv_name.setText(mContext
					.getString(R.string.video_resolution));
			holder.iv_Icon
					.setBackgroundResource(R.drawable.icon_resolution);
			holder.mTogBtn.setVisibility(View.GONE);
			try {
				// ShowSetValue with op 1 ignores its value argument and reads the resolution from
				// mConfig itself.
				holder.tv_value.setText(ShowSetValue(1,
						mConfig.getVideoResolution()));
			} catch (Exception e) {
				e.printStackTrace();
			}

			holder.iv_more.setVisibility(View.VISIBLE);
		} else if (position == 2) {
			holder.tv_name.setText(mContext
					.getString(R.string.video_segmentation));
			holder.iv_Icon
					.setBackgroundResource(R.drawable.icon_vidoe_time);
			holder.mTogBtn.setVisibility(View.GONE);
			System.out.println("--------------VIEDEOtIME:"
					+ mConfig.getVideoTime());
			holder.tv_value.setText(ShowSetValue(2,
					mConfig.getVideoTime()));
			holder.iv_more.setVisibility(View.VISIBLE);

		} else if (position == 3) {
			holder.tv_name.setText(mContext.getString(R.string.time_watermark));
			holder.iv_Icon.setBackgroundResource(R.drawable.icon_osd);
			holder.mTogBtn.setVisibility(View.VISIBLE);
			// The state is set before the listener is attached, so filling the row does not fire
			// OnCommand; positions 4 and 13 follow the same order.
			holder.mTogBtn.setChecked(mConfig.getOSDState() == 0 ? false : true);
			holder.iv_more.setVisibility(View.GONE);
			holder.tv_value.setVisibility(View.GONE);
			holder.mTogBtn
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (listener != null) {
								// position is final and captured, so the callback reports the row
								// it was built for, here 3.
								listener.OnCommand(position, isChecked);
							}
						}
					});
		} else if (position == 4) {
			holder.tv_name.setText(mContext.getString(R.string.recording));
			holder.iv_Icon.setBackgroundResource(R.drawable.icon_luyin);
			holder.mTogBtn.setVisibility(View.VISIBLE);
			holder.mTogBtn
					.setChecked(mConfig.getRecordState() == 0 ? false : true);
			holder.mTogBtn
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (listener != null) {
								listener.OnCommand(position, isChecked);
							}
						}
					});
			holder.iv_more.setVisibility(View.GONE);
			holder.tv_value.setVisibility(View.GONE);

		} else if (position == 5) {
			holder.tv_name.setText(mContext.getString(R.string.setting_of_equipment));

		} 
		else if (position == 6) {
			holder.tv_name.setText(mContext.getString(R.string.wifi_pwd));
			holder.iv_Icon.setBackgroundResource(R.drawable.icon_wifi_pwd);
			holder.mTogBtn.setVisibility(View.GONE);
			holder.iv_more.setVisibility(View.GONE);
			holder.tv_value.setVisibility(View.GONE);

		} else if (position == 7) {
			holder.tv_name.setText(mContext.getString(R.string.power_frequency));
			holder.iv_Icon.setBackgroundResource(R.drawable.icon_pinlv);
			holder.mTogBtn.setVisibility(View.GONE);
			// Code 0 shows automatic, 5 shows 50 Hz, 6 shows 60 Hz, and any other code also shows
			// 50 Hz.
			holder.tv_value.setText(ShowSetValue(6,
					mConfig.getDevFrequency()));
			holder.iv_more.setVisibility(View.VISIBLE);
		} else if (position == 13) {
			holder.tv_name.setText(mContext.getString(R.string.adas));
			holder.iv_Icon.setBackgroundResource(R.drawable.icon_cbvs);
			holder.mTogBtn.setVisibility(View.VISIBLE);
			holder.mTogBtn
					.setChecked(mConfig.getADAS() == 0 ? false : true);
			holder.mTogBtn
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (listener != null) {
								listener.OnCommand(position, isChecked);
							}
						}
					});
			holder.tv_value.setVisibility(View.GONE);
			holder.iv_more.setVisibility(View.GONE);
		
		}
		else if (position == 14) {
			holder.tv_name.setText(mContext.getString(R.string.time_zone));
			holder.iv_Icon
					.setBackgroundResource(R.drawable.icon_rongliangshezhi);
			holder.mTogBtn.setVisibility(View.GONE);
			holder.tv_value.setText(ShowSetValue(10,
					mConfig.getTimeZone()));
			holder.iv_more.setVisibility(View.VISIBLE);
		}else if (position == 8) {
			holder.tv_name.setText(mContext.getString(R.string.gsensor));
			holder.iv_Icon
					.setBackgroundResource(R.drawable.icon_g_sensor);
			holder.mTogBtn.setVisibility(View.GONE);
			// Code 0 shows closed, 1 high, 2 middle, and any other code low.
			holder.tv_value.setText(ShowSetValue(9,
					mConfig.getG_sensorState()));
			holder.iv_more.setVisibility(View.VISIBLE);

		}else if (position == 9) {
			holder.tv_name.setText(mContext
					.getString(R.string.format_the_TF_card));
			holder.iv_Icon.setBackgroundResource(R.drawable.icon_sdstorage);
			holder.mTogBtn.setVisibility(View.GONE);
			holder.tv_value.setVisibility(View.GONE);
			holder.iv_more.setVisibility(View.VISIBLE);

		} else if (position == 10) {
			holder.tv_name.setText(mContext
					.getString(R.string.synchronization_of_phone_time));
			holder.iv_Icon.setBackgroundResource(R.drawable.icon_tongbu);
			holder.mTogBtn.setVisibility(View.GONE);
			holder.tv_value.setVisibility(View.GONE);
			holder.iv_more.setVisibility(View.VISIBLE);
		} else if (position == 11) {
			holder.tv_name.setText(mContext
					.getString(R.string.restore_the_default_value));
			holder.iv_Icon.setBackgroundResource(R.drawable.icon_default);
			holder.mTogBtn.setVisibility(View.GONE);
			holder.tv_value.setVisibility(View.GONE);
			holder.iv_more.setVisibility(View.VISIBLE);
		} else if (position == 12) {
			holder.tv_name.setText(mContext.getString(R.string.version_number));
			holder.iv_Icon.setBackgroundResource(R.drawable.icon_version);
			holder.mTogBtn.setVisibility(View.GONE);
			// The version string from the config is shown as is, with no mapping.
			holder.tv_value.setText(mConfig.getVersion());
			holder.iv_more.setVisibility(View.GONE);
		} 
		return convertView;
	}

	/**
	 * Maps a setting code to its label, with op picking the setting; an unknown op, or a model
	 * outside 1 to 5 for op 1 or 2, returns "".
	 */
	public String ShowSetValue(int op, int value) {
		String str = "";
		if (op == 1) {
			try {
				// The model picks the table; any exception from the lookup, such as a code past
				// the end of the list, is caught and leaves "".
				if (mConfig.getDVMODEL() == 1
						|| mConfig.getDVMODEL() == 2
						|| mConfig.getDVMODEL() == 5)
					str = videoResolution[mConfig.getVideoResolution()];
				else if (mConfig.getDVMODEL() == 3
						|| mConfig.getDVMODEL() == 4)
					str = videoResolutionLV180[mConfig.getVideoResolution()];
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (op == 2) {
			// Models 1, 2 and 5 count from closed (0 is closed, 1 one minute, 2 three minutes,
			// anything else five minutes), while models 3 and 4 start at one minute, so code 1
			// reads one minute on model 1 but three minutes on model 3.
			if (mConfig.getDVMODEL() == 1
					|| mConfig.getDVMODEL() == 2
					|| mConfig.getDVMODEL() == 5) {
				if (value == 0)
					str = mContext.getString(R.string.close);
				else if (value == 1)
					str = mContext.getString(R.string.one_min);
				else if (value == 2)
					str = mContext.getString(R.string.three_min);
				else {
					str = mContext.getString(R.string.five_min);
				}
			} else if (mConfig.getDVMODEL() == 3
					|| mConfig.getDVMODEL() == 4) {
				if (value == 0)
					str = mContext.getString(R.string.one_min);
				else if (value == 1)
					str = mContext.getString(R.string.three_min);
				else {
					str = mContext.getString(R.string.five_min);
				}
			}
		} else if (op == 9) {
			if (value == 0)
				str = mContext.getString(R.string.close);
			else if (value == 1)
				str = mContext.getString(R.string.high);
			else if (value == 2)
				str = mContext.getString(R.string.middle);
			else
				str = mContext.getString(R.string.low);
		} else if (op == 6) {
			if (value == 0) {
				str = mContext.getString(R.string.frequency_auto);
			} else if (value == 5) {
				str = mContext.getString(R.string.frequency_50);
			} else if (value == 6) {
				str = mContext.getString(R.string.frequency_60);
			} else {
				str = mContext.getString(R.string.frequency_50);
			}
		} else if (op == 10) {
			// Like op 1, the value argument is ignored and the code is read from mConfig; code 20
			// shows "UTC+8:00".
			str = TimeZoom[mConfig.getTimeZone()];
		}
		return str;
	}

	public void setCommandListener(CommandListener listener) {
		this.listener = listener;
	}

	/**
	 * May stay null; each toggle callback checks for null before calling it.
	 */
	private CommandListener listener;

	public interface CommandListener {
		/**
		 * position is the row that changed (3, 4 or 13 in getView), and op is the toggle's new
		 * checked state.
		 */
		public void OnCommand(int position, boolean op);
	}

}
