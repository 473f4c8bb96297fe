/*
 * Shows a fixed array of strings as rows, each with a label and a checkmark, and uses the mItem
 * code given at construction to pick which DVConfig setting decides the checked row. Each getView
 * reads that setting fresh from preferences. It compares the value, sometimes after remapping,
 * with the row position, so the checked row follows the last committed value.
 */
package cn.allezo.camera.device.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allezo.camera.device.data.DVConfig;
import cn.allezo.cameradv.R;

public class CommonAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private String[] mData;
    private DVConfig mConfig;
    /**
     * Chooses the setting that drives the checkmark: 1 resolution, 2 video time, 7 frequency, 9
     * g-sensor and 10 time zone. Any other code leaves checkmark visibility untouched.
     */
    private int mItem;

    public CommonAdapter(Context context, String[] data, int item) {
        this.mContext = context;
        this.mData = data;
        this.mInflater = LayoutInflater.from(context);
        this.mConfig = new DVConfig(context);
        this.mItem = item;
    }

    @Override
    public int getCount() {
        return mData.length;
    }

    @Override
    public Object getItem(int position) {
        return mData[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;

        if (convertView == null) {
            mViewHolder = new ViewHolder();
            // Rows are inflated only when no recycled view is offered. The holder stores both
            // child views in the tag, so later binds skip findViewById.
            convertView = mInflater.inflate(R.layout.common_item, parent, false);
            mViewHolder.mValue = (TextView) convertView.findViewById(R.id.tv_value);
            mViewHolder.mSelect = (ImageView) convertView.findViewById(R.id.iv_select);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        // Every entry must be non-null, because toString is called on it.
        mViewHolder.mValue.setText(mData[position].toString());

        switch (mItem){
            case 1:
                int resolution = mConfig.getVideoResolution();
                // The resolution row is checked only when its position equals the stored index and
                // its label is not empty, so a blank entry at the stored index shows no mark.
                if (resolution == position && !"".equals(mData[position].toString())){
                    mViewHolder.mSelect.setVisibility(View.VISIBLE);
                } else {
                    mViewHolder.mSelect.setVisibility(View.GONE);
                }
                break;
            case 9:
                int g_sensor = mConfig.getG_sensorState();
                if (g_sensor == position){
                    mViewHolder.mSelect.setVisibility(View.VISIBLE);
                } else {
                    mViewHolder.mSelect.setVisibility(View.GONE);
                }
                break;
            case 2:
                int videoTime = mConfig.getVideoTime();
                if (videoTime == position){
                    mViewHolder.mSelect.setVisibility(View.VISIBLE);
                } else {
                    mViewHolder.mSelect.setVisibility(View.GONE);
                }
                break;
            case 7:
                int frequency = mConfig.getDevFrequency();
                Log.e("sssssssssssss", frequency + "=========ssss");
                // Map the stored frequency value to the list position for the current model
                if (mConfig.getDVMODEL() == 1 || mConfig.getDVMODEL() == 2 || mConfig.getDVMODEL() == 5){
                    // For models 1, 2 and 5, a stored 5 becomes position 1 and a stored 6 becomes
                    // position 2. A stored 0 stays 0, and any other value is compared as it is.
                    // The model reads as 1 when none is stored.
                    if (frequency == 0)
                        frequency = 0;
                    else if (frequency == 5)
                        frequency = 1;
                    else if (frequency == 6)
                        frequency = 2;
                }else if (mConfig.getDVMODEL() == 3 || mConfig.getDVMODEL() == 4){
                    // For models 3 and 4, a stored 5 maps to position 0 and a stored 6 maps to
                    // position 1, so a stored 6 checks the second row. Any other value, including
                    // 0, is compared unchanged.
                    if (frequency == 5)
                        frequency = 0;
                    else if (frequency == 6)
                        frequency = 1;
                }
                if (frequency == position){
                    mViewHolder.mSelect.setVisibility(View.VISIBLE);
                } else {
                    mViewHolder.mSelect.setVisibility(View.GONE);
                }
                break;
            case 10:
                int zone = mConfig.getTimeZone();
                if (zone == position){
                    mViewHolder.mSelect.setVisibility(View.VISIBLE);
                } else {
                    mViewHolder.mSelect.setVisibility(View.GONE);
                }
                break;
            // No visibility is set here, so a recycled row keeps whatever checkmark state its
            // previous binding left.
            default:
                break;
        }

        return convertView;
    }

    public static class ViewHolder {
        TextView mValue;
        ImageView mSelect;
    }
}
