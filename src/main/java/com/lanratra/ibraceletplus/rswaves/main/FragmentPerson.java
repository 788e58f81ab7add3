/*
 * Shows the stored nickname, step goal and head image, and lets the user pick a new step goal. The
 * layout is inflated once and kept in view, so later onCreateView calls reuse it; each call binds
 * the fields again, and onDestroyView unbinds them. onResume reloads the three values every time
 * the tab comes back. The goal picker writes its choice to the same P_GOAL_STEP entry that
 * onResume reads.
 */
package com.lanratra.ibraceletplus.rswaves.main;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lanratra.ibraceletplus.rswaves.BaseFragment;
import com.lanratra.ibraceletplus.rswaves.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.theme.dup.UserInfoActivity;
import com.lanratra.ibraceletplus.rswaves.util.SysUtil;
import com.lanratra.ibraceletplus.rswaves.widget.DialogPicker;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

/**
 * The Me tab: nickname and head image, the step goal and the entry to the user info screen.
 */
public class FragmentPerson extends BaseFragment {
    @BindView(R.id.ivHead)
    CircleImageView ivHead;
    @BindView(R.id.tvNickname)
    TextView tvNickname;
    @BindView(R.id.tvGoal)
    TextView tvGoal;

    private View view;
    private Unbinder unbinder;
    /**
     * Goal choices, filled in onCreateView with 1000 to 30000 in steps of 1000.
     */
    private String[] goals = new String[30];

    private IBraceletplusSQLiteHelper iBraceletplusHelper = IBraceletplusSQLiteHelper.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_tabhost_person, null);
        }

        // A view kept from an earlier call may still sit in its old container, and a view that has
        // a parent cannot be added again, so it is detached first.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        unbinder = ButterKnife.bind(this, view);
        setStatusMain();
        for (int i = 0; i < goals.length; i++) {
            // Index i holds (i + 1) * 1000, so goals[0] is "1000" and goals[29] is "30000".
            goals[i] = String.valueOf((i + 1) * 1000);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        tvNickname.setText(iBraceletplusHelper.getRunningData("nickname", ""));
        // "4000" is shown until a goal has been saved.
        tvGoal.setText(iBraceletplusHelper.getRunningData("P_GOAL_STEP", "4000"));
        String photoRootPath = SysUtil.createSDCardDir("/RSWaveS/imgs");
        File photoImg = new File(photoRootPath + "/headimg.jpg");
        // An empty directory path or a missing headimg.jpg leaves the image the view already
        // shows.
        if (photoRootPath.length() != 0 && photoImg.exists()) {
            ivHead.setImageBitmap(BitmapFactory.decodeFile(photoImg.getPath()));
        }
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    @OnClick(R.id.llGoal)
    void OnClickllGoal() {
        DialogPicker dialog = new DialogPicker(getActivity());
        dialog.showList(goals);
        dialog.setOnConfirmListener(new DialogPicker.OnConfirmListener() {
            @Override
            public void getPicker(int pos, int index, int length) {
                // pos indexes goals, so pos 4 stores and shows "5000"; the stored value is what
                // onResume reads back, and DupMainActivity.setTarget is called afterwards.
                iBraceletplusHelper.addRunningData("P_GOAL_STEP", goals[pos]);
                tvGoal.setText(goals[pos]);
                DupMainActivity.setTarget();
            }
        });
    }

    @OnClick(R.id.tvUserInfo)
    void OnClicktvUserInfo() {
        startActivity(new Intent(getActivity(), UserInfoActivity.class));
    }
}
