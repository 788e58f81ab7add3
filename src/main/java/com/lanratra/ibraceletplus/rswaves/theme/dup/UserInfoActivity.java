/*
 * Shows the user's profile as editable controls and saves it. onCreate inflates the layout, and
 * initView fills each control from the running-data store of iBraceletplusHelper, using a default
 * for any key never written. The save button writes every control back under the same keys and in
 * the same text forms, then calls DupMainActivity.setUserProfile. initView and OnClickbSave must
 * agree on keys and formats, because the text one saves is what the other reads back next time.
 */
package com.lanratra.ibraceletplus.rswaves.theme.dup;

import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import butterknife.BindView;
import butterknife.OnClick;

import com.lanratra.ibraceletplus.rswaves.BaseActivity;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;

/**
 * The user's profile; save stores it and sends it to the bracelet.
 */
public class UserInfoActivity extends BaseActivity {
    @BindView(R.id.etNickname)
    EditText etNickname;
    @BindView(R.id.rgGender)
    RadioGroup rgGender;
    @BindView(R.id.npHeight)
    NumberPicker npHeight;
    @BindView(R.id.npWeight)
    NumberPicker npWeight;
    @BindView(R.id.dpBirthday)
    DatePicker dpBirthday;
    @BindView(R.id.npStride)
    NumberPicker npStride;
    @BindView(R.id.rgUnit)
    RadioGroup rgUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        initView();
    }

    private void initView() {
        etNickname.setText(iBraceletplusHelper.getRunningData("nickname", ""));
        // Gender "1" shows male and any other value shows female; save writes only "1" or "0".
        boolean male = iBraceletplusHelper.getRunningData("Gender", "1").equals("1");
        rgGender.check(male ? R.id.rbMale : R.id.rbFemale);
        // The bounds are set before setValue so that the stored value is placed within the
        // picker's range.
        npHeight.setMinValue(50);
        npHeight.setMaxValue(250);
        // The value is stored as text; parsing it as a float and truncating reads both "170" and
        // "170.5" as 170.
        npHeight.setValue((int) Float.parseFloat(iBraceletplusHelper.getRunningData("Height", "170")));
        npWeight.setMinValue(20);
        npWeight.setMaxValue(250);
        npWeight.setValue((int) Float.parseFloat(iBraceletplusHelper.getRunningData("Weight", "60")));
        // The birthday is year-month-day text split on "-", so "1990-03-07" gives "1990", "03" and
        // "07".
        String[] birthday = iBraceletplusHelper.getRunningData("Birthday", "1990-01-01").split("-");
        // DatePicker months run 0..11, so month 3 becomes 2 here; OnClickbSave adds the 1 back.
        dpBirthday.updateDate(Integer.parseInt(birthday[0]), Integer.parseInt(birthday[1]) - 1,
                Integer.parseInt(birthday[2]));
        npStride.setMinValue(20);
        npStride.setMaxValue(150);
        npStride.setValue((int) Float.parseFloat(iBraceletplusHelper.getRunningData("StepStride", "60")));
        // DistanceUnit "0" is metric; any other value checks the US unit.
        boolean metric = iBraceletplusHelper.getRunningData("DistanceUnit", "0").equals("0");
        rgUnit.check(metric ? R.id.rbMetric : R.id.rbUs);
    }

    @OnClick(R.id.bSave)
    void OnClickbSave() {
        iBraceletplusHelper.addRunningData("nickname", etNickname.getText().toString());
        iBraceletplusHelper.addRunningData("Gender", rgGender.getCheckedRadioButtonId() == R.id.rbMale ? "1" : "0");
        iBraceletplusHelper.addRunningData("Height", String.valueOf(npHeight.getValue()));
        iBraceletplusHelper.addRunningData("Weight", String.valueOf(npWeight.getValue()));
        // Writes the zero-padded year-month-day form that initView splits: year 1990, picker month
        // 2, day 7 gives "1990-03-07".
        iBraceletplusHelper.addRunningData("Birthday", String.format("%1$04d-%2$02d-%3$02d",
                dpBirthday.getYear(), dpBirthday.getMonth() + 1, dpBirthday.getDayOfMonth()));
        iBraceletplusHelper.addRunningData("StepStride", String.valueOf(npStride.getValue()));
        iBraceletplusHelper.addRunningData("DistanceUnit", rgUnit.getCheckedRadioButtonId() == R.id.rbMetric ? "0" : "1");
        DupMainActivity.setUserProfile();
    }
}
