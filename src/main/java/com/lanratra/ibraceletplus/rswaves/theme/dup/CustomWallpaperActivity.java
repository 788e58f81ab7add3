/*
 * Lets the user pick and crop a gallery image to a watch-sized frame, choose a corner for the
 * time, what appears above and below it, and a font color, then turns that image into a binary
 * file for the watch. onCreate calls initData, which loads the picker labels and the saved
 * choices, and then initView, which finds the views, restores the saved image, sizes the preview
 * and attaches the picker listeners. Each update method writes its field, saves it under a
 * running-data key ending in macid, and redraws the preview overlays. A picker result comes back
 * through onActivityResult, which checks the image size, stores the path and refreshes the
 * overlays. The update button runs OnClickbUpdate, which checks that the device is not busy and
 * that the choices are valid, has translateBmpToBin run the native converter and write
 * wallpaper.bin, and then starts OtaWallpaperActivity.
 */
package com.lanratra.ibraceletplus.rswaves.theme.dup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.OnClick;

import com.lanratra.ibraceletplus.rswaves.BaseActivity;
import com.lanratra.ibraceletplus.rswaves.CommonAttributes;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.ota.OtaWallpaperActivity;
import com.lanratra.ibraceletplus.rswaves.pictureselector.GlideEngine;
import com.lanratra.ibraceletplus.rswaves.util.SysUtil;
import com.lanratra.ibraceletplus.rswaves.util.ViewUtil;
import com.lanratra.ibraceletplus.rswaves.widget.DialogPicker;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The fields below hold the current wallpaper choices; the update methods write them and
 * OnClickbUpdate reads them. The static block loads the native library when the class loads,
 * before any call to wallpapergendataFromJNI.
 */
public class CustomWallpaperActivity extends BaseActivity {
    ImageView ivWallpaper;
    CircleImageView civWallpaper;
    TextView tvClickTip;
    /**
     * Path of the cropped image. An empty value means no image is chosen, which keeps the overlays
     * hidden. It is set from saved running data in initView and from the crop result in
     * onActivityResult.
     */
    private String newFilename = "";

    /**
     * Set once, when the class loads: the external storage root if media is mounted, otherwise a
     * fixed fallback path. In this class, only saveImage uses it, through SAVE_REAL_PATH.
     */
    private static final String SAVE_PIC_PATH = Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/mnt/sdcard/sampleuser/mytestApp";//保存到SD卡
    private static final String SAVE_REAL_PATH = SAVE_PIC_PATH + "/res/sampledir";

    ImageView ivWallpaperTop;
    ImageView ivWallpaperTime;
    ImageView ivWallpaperBottom;

    /**
     * Index into itemsTimePos and into the switch in updateTimePosContent. The default 3 matches
     * the "3" default that initData reads.
     */
    private int timePos = 3;//0-RightDown,1-RightUp,2-LeftDown,3-LeftUp
    /**
     * Index into itemsTimeExtraInfo. A value of 0 shows nothing, and a nonzero value is refused if
     * it equals timeBelowContent.
     */
    private int timeAboveContent = 0;//0-None,1-Date,2-Sleep,3-HeartRate,4-StepCount
    /**
     * Same range as timeAboveContent. A nonzero value may not equal timeAboveContent;
     * updateTimeAboveContent and OnClickbUpdate check this.
     */
    private int timeBelowContent = 0;//0-None,1-Date,2-Sleep,3-HeartRate,4-StepCount
    /**
     * The red, green and blue parts of fontColor, sent separately to the native converter.
     * updateContentFontColor keeps all three in step with fontColor.
     */
    private int fontRed = 255;
    private int fontGreen = 255;
    private int fontBlue = 255;
    
    /**
     * ButterKnife view binding fills these annotated fields, unlike the plain view fields, which
     * initView sets with findViewById.
     */
    @BindView(R.id.tvTimePos)
    TextView tvTimePos;

    @BindView(R.id.tvTimeUp)
    TextView tvTimeUp;

    @BindView(R.id.tvTimeBottom)
    TextView tvTimeBottom;

    @BindView(R.id.tvFontColor)
    TextView tvFontColor;

    @BindView(R.id.btUpdate)
    Button btUpdate;
    
    /**
     * ARGB value used to tint the three overlay images, and sent as an extra to
     * OtaWallpaperActivity.
     */
    private int fontColor = 0xFFFFFFFF;
    private int fontColorPos = 0;//0-White,1-Black,2-Yellow,3-Orange,4-Pink,5-Purple,6-Blue,7-Light Blue,8-Green
    /**
     * The array sizes match the index ranges of timePos (4), the above and below content (5) and
     * fontColorPos (9). initData fills them from string resources.
     */
    private String[] itemsTimePos=new String[4];
    private String[] itemsTimeExtraInfo=new String[5];
    private String[] itemsFontColor=new String[9];
    /**
     * The panel holding the overlays. updateTimePosContent moves it to a corner of civWallpaper by
     * changing its layout rules.
     */
    RelativeLayout rlWallpaperPanel;

    static {
        // Links the native methods declared at the end of the class. Without it, calling
        // wallpapergendataFromJNI would fail.
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because findViewById searches this layout.
        setContentView(R.layout.activity_custom_wallpaper);
        // initData must run first, because initView reads the label arrays and the restored
        // indexes through the update methods.
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initData() {
        itemsTimePos[0]=getResources().getString(R.string.Time_ShowDirect_RightDown);
        itemsTimePos[1]=getResources().getString(R.string.Time_ShowDirect_RightUP);
        itemsTimePos[2]=getResources().getString(R.string.Time_ShowDirect_LeftDown);
        itemsTimePos[3]=getResources().getString(R.string.Time_ShowDirect_LeftUP);
        itemsTimeExtraInfo[0]=getResources().getString(R.string.Time_Show_None);
        itemsTimeExtraInfo[1]=getResources().getString(R.string.Time_Show_Date);
        itemsTimeExtraInfo[2]=getResources().getString(R.string.Time_Show_Sleep);
        itemsTimeExtraInfo[3]=getResources().getString(R.string.Time_Show_Heart);
        itemsTimeExtraInfo[4]=getResources().getString(R.string.Time_Show_Step);
        itemsFontColor[0]=getResources().getString(R.string.Text_Color_White);
        itemsFontColor[1]=getResources().getString(R.string.Text_Color_Black);
        itemsFontColor[2]=getResources().getString(R.string.Text_Color_Yellow);
        itemsFontColor[3]=getResources().getString(R.string.Text_Color_Orange);
        itemsFontColor[4]=getResources().getString(R.string.Text_Color_Pink);
        itemsFontColor[5]=getResources().getString(R.string.Text_Color_Purple);
        itemsFontColor[6]=getResources().getString(R.string.Text_Color_Blue);
        itemsFontColor[7]=getResources().getString(R.string.Text_Color_LightBlue);
        itemsFontColor[8]=getResources().getString(R.string.Text_Color_Green);
        // Saved values are strings, so a non-numeric stored value makes parseInt throw here. A
        // number outside an array's range fails later, at the array lookup in the matching update
        // method.
        timePos = Integer.parseInt(iBraceletplusHelper.getRunningData("WALLPAPER_WATCH_TIME_POS-"  + macid, "3"));
        timeAboveContent = Integer.parseInt(iBraceletplusHelper.getRunningData("WALLPAPER_WATCH_TIME_ABOVE_CONTENT-"  + macid, "0"));
        timeBelowContent = Integer.parseInt(iBraceletplusHelper.getRunningData("WALLPAPER_WATCH_TIME_BELOW_CONTENT-"  + macid, "0"));
        fontColorPos = Integer.parseInt(iBraceletplusHelper.getRunningData("WALLPAPER_WATCH_FONT_COLOR_POS-"  + macid, "0"));
    }

    private void initView() {
        civWallpaper = findViewById(R.id.civWallpaper);
        ivWallpaper = findViewById(R.id.ivWallpaper);
        rlWallpaperPanel = findViewById(R.id.rlWallpaperPanel);
        ivWallpaperTop = findViewById(R.id.ivWallpaperTop);
        ivWallpaperTime = findViewById(R.id.ivWallpaperTime);
        ivWallpaperBottom = findViewById(R.id.ivWallpaperBottom);
        tvClickTip = findViewById(R.id.tvClickTip);

        // If an image path was saved, both previews show it, the tap hint is hidden and the update
        // button is enabled.
        newFilename = iBraceletplusHelper.getRunningData("WALLPAPER_WATCH_IMG_FILENAME-" + macid, "");
        if(!newFilename.isEmpty()){
            civWallpaper.setImageURI(Uri.fromFile(new File(newFilename)));
            ivWallpaper.setImageURI(Uri.fromFile(new File(newFilename)));
            tvClickTip.setVisibility(View.INVISIBLE);
            enableUpdate();
        }

        // Shape 1 shows the rectangular preview. Shape 0 and any other value show the circular
        // one. Both views get the image and a click listener; only their visibility differs.
        final int watchShape = Integer.valueOf(iBraceletplusHelper.getRunningData("WALLPAPER_WATCH_SHAPE-" + macid, "0"));
        if(watchShape == 0){
            civWallpaper.setVisibility(View.VISIBLE);
            ivWallpaper.setVisibility(View.INVISIBLE);
        }else if(watchShape == 1){
            civWallpaper.setVisibility(View.INVISIBLE);
            ivWallpaper.setVisibility(View.VISIBLE);
        }else{
            civWallpaper.setVisibility(View.VISIBLE);
            ivWallpaper.setVisibility(View.INVISIBLE);
        }

        // Width and height default to 240. They set the crop size and aspect ratio and the preview
        // proportions, and onActivityResult uses them as the smallest image size it accepts.
        final int watchWidth = Integer.valueOf(iBraceletplusHelper.getRunningData("WALLPAPER_WATCH_WIDTH-" + macid, "240"));
        final int watchHeight = Integer.valueOf(iBraceletplusHelper.getRunningData("WALLPAPER_WATCH_HEIGHT-" + macid, "240"));

        //choose button
        civWallpaper.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request code must match the check in onActivityResult. The crop is locked to
                // the watch's width, height and aspect ratio. The ivWallpaper listener builds the
                // same selector, so change both together.
                PictureSelector.create( CustomWallpaperActivity.this)
                        .openGallery( PictureMimeType.ofImage())
                        .theme(R.style.picture_WeChat_style)
                        .imageEngine( GlideEngine.createGlideEngine())
                        .selectionMode(PictureConfig.SINGLE)

                        .isSingleDirectReturn(true)
                        .isWeChatStyle( true)
                        .isCamera(false)
                        .isZoomAnim( true)
                        .maxSelectNum(1)
                        .minSelectNum(1)
                        .imageSpanCount(4)
                        .isGif( false)
                        .previewImage(true)
                        .previewVideo( false)
                        .enablePreviewAudio( false)
                        .enableCrop( true)
                        .cropImageWideHigh(watchWidth,watchHeight)
                        .withAspectRatio(watchWidth,watchHeight)
                        .cutOutQuality(100)
                        .freeStyleCropEnabled( true)
                        .circleDimmedLayer( false)
                        .showCropFrame( true)
                        .showCropGrid( true)
                        .rotateEnabled( false)
                        .scaleEnabled( true)
                        .isDragFrame( true)
                        .hideBottomControls(true)
                        .setOutputCameraPath("/rswaves")
                        .forResult(PictureConfig.CHOOSE_REQUEST);
            }
        });
        // The preview starts as a 160dp square and the longer watch side is stretched to keep the
        // watch's ratio. Example: with a 240 by 280 watch and 160dp at 480 px, the height becomes
        // 480*280/240 = 560 px. Integer division drops any fraction, and equal sides keep the
        // square.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)ivWallpaper.getLayoutParams();
        int layout_width = ViewUtil.dp2px(this, 160);
        int layout_height = ViewUtil.dp2px(this, 160);
        if(watchWidth < watchHeight){
            layout_height = layout_width * watchHeight / watchWidth;
        }else if(watchWidth > watchHeight){
            layout_width = layout_height * watchWidth / watchHeight;
        }
        lp.width = layout_width;
        lp.height = layout_height;
        ivWallpaper.setLayoutParams(lp);
        // Builds the same selector as the circular view's listener. Only one of the two views is
        // visible, so this listener serves rectangular watches.
        ivWallpaper.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PictureSelector.create( CustomWallpaperActivity.this)
                        .openGallery( PictureMimeType.ofImage())
                        .theme(R.style.picture_WeChat_style)
                        .imageEngine( GlideEngine.createGlideEngine())
                        .selectionMode(PictureConfig.SINGLE)
                        .isSingleDirectReturn(true)
                        .isWeChatStyle( true)
                        .isCamera(false)
                        .isZoomAnim( true)
                        .maxSelectNum(1)
                        .minSelectNum(1)
                        .imageSpanCount(4)
                        .isGif( false)
                        .previewImage(true)
                        .previewVideo( false)
                        .enablePreviewAudio( false)
                        .enableCrop( true)
                        .cropImageWideHigh(watchWidth,watchHeight)
                        .withAspectRatio(watchWidth,watchHeight)
                        .cutOutQuality(100)
                        .freeStyleCropEnabled( true)
                        .circleDimmedLayer( false)
                        .showCropFrame( true)
                        .showCropGrid( true)
                        .rotateEnabled( false)
                        .scaleEnabled( true)
                        .isDragFrame( true)
                        .hideBottomControls(true)
                        .setOutputCameraPath("/rswaves")
                        .forResult(PictureConfig.CHOOSE_REQUEST);
            }
        });

        //时间位置选择
        updateTimePosContent(timePos,!newFilename.isEmpty());
        // newFilename is read when the dialog is confirmed, not when the listener is created, so a
        // later image choice makes the overlays visible.
        tvTimePos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogPicker dialog = new DialogPicker(getActivity());
                dialog.showList(itemsTimePos);
                dialog.setOnConfirmListener(new DialogPicker.OnConfirmListener() {

                    @Override
                    public void getPicker(int pos, int index, int length) {
                        // The chosen list index is passed straight in as the time position. This
                        // picker has no duplicate check.
                        updateTimePosContent(pos,!newFilename.isEmpty());
                    }
                });
            }
        });

        //时间上方内容选择
        updateTimeAboveContent(timeAboveContent,!newFilename.isEmpty());
        // The above content is restored before the below content. Each method checks its value
        // against the other field's current value, so if both saved values are equal and nonzero,
        // the duplicate dialog appears here.
        updateTimeBelowContent(timeBelowContent,!newFilename.isEmpty());
        tvTimeUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogPicker dialog = new DialogPicker(getActivity());
                dialog.showList(itemsTimeExtraInfo);
                dialog.setOnConfirmListener(new DialogPicker.OnConfirmListener() {

                    @Override
                    public void getPicker(int pos, int index, int length) {
                        // If the choice equals the current nonzero below value,
                        // updateTimeAboveContent shows a dialog and keeps the old value.
                        updateTimeAboveContent(pos,!newFilename.isEmpty());
                    }
                });
            }
        });

        //时间下方内容选择
        tvTimeBottom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogPicker dialog = new DialogPicker(getActivity());
                dialog.showList(itemsTimeExtraInfo);
                dialog.setOnConfirmListener(new DialogPicker.OnConfirmListener() {
                    @Override
                    public void getPicker(int pos, int index, int length) {
                        // Mirrors the above picker. A choice equal to the current nonzero above
                        // value is refused with the same dialog.
                        updateTimeBelowContent(pos,!newFilename.isEmpty());
                    }
                });
            }
        });

        // The font color does not depend on an image, so it is applied whether or not newFilename
        // is set.
        updateContentFontColor(fontColorPos);
        tvFontColor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogPicker dialog = new DialogPicker(getActivity());
                dialog.showList(itemsFontColor);
                dialog.setOnConfirmListener(new DialogPicker.OnConfirmListener() {
                    @Override
                    public void getPicker(int pos, int index, int length) {
                        updateContentFontColor(pos);
                    }
                });
            }
        });
    }

    /**
     * Sets the label, saves the index and converts it to an ARGB value plus its three components.
     * Example: index 3 gives 0xFFE3CF57, which is red 227, green 207 and blue 87. An index outside
     * 0 to 8 throws at the array lookup before the switch runs.
     */
    private void updateContentFontColor(int pos){
        tvFontColor.setText(itemsFontColor[pos]);
        fontColorPos = pos;
        iBraceletplusHelper.addRunningData("WALLPAPER_WATCH_FONT_COLOR_POS-" + macid, String.valueOf(fontColorPos));
        fontColor = 0xFFFFFFFF;
        switch(fontColorPos){
            case 0:
                fontColor = 0xFFFFFFFF;
                fontRed = 255;
                fontGreen = 255;
                fontBlue = 255;
                break;
            case 1:
                fontColor = 0xFF000000;
                fontRed = 0;
                fontGreen = 0;
                fontBlue = 0;
                break;
            case 2:
                fontColor = 0xFFFFFF00;
                fontRed = 255;
                fontGreen = 255;
                fontBlue = 0;
                break;
            case 3:
                fontColor = 0xFFE3CF57;
                fontRed = 227;
                fontGreen = 207;
                fontBlue = 87;
                break;
            case 4:
                fontColor = 0xFFFFC0CB;
                fontRed = 255;
                fontGreen = 192;
                fontBlue = 203;
                break;
            case 5:
                fontColor = 0xFF800080;
                fontRed = 128;
                fontGreen = 0;
                fontBlue = 128;
                break;
            case 6:
                fontColor = 0xFF0000FF;
                fontRed = 0;
                fontGreen = 0;
                fontBlue = 255;
                break;
            case 7:
                fontColor = 0xFF00FFFF;
                fontRed = 0;
                fontGreen = 255;
                fontBlue = 255;
                break;
            case 8:
                fontColor = 0xFF00FF00;
                fontRed = 0;
                fontGreen = 255;
                fontBlue = 0;
                break;
        }
        // All three overlay images get the same tint, so the preview shows the chosen text color.
        ivWallpaperTop.setColorFilter(fontColor);
        ivWallpaperTime.setColorFilter(fontColor);
        ivWallpaperBottom.setColorFilter(fontColor);
    }

    /**
     * A nonzero choice equal to the current above content is refused: a dialog appears and no
     * field or saved value changes. Otherwise the label, the field and the saved value are
     * updated, and the icon is set from the choice.
     */
    private void updateTimeBelowContent(int pos,boolean shownPic){
        if ((timeAboveContent > 0) && (timeAboveContent == pos)){
            new AlertDialog.Builder( getActivity())
                    .setTitle(R.string.Custom_Paper)
                    .setMessage(R.string.Show_Same_Error)
                    .setPositiveButton(R.string.action_ok, null)
                    .show();
        }else {
            tvTimeBottom.setText(itemsTimeExtraInfo[pos]);
            timeBelowContent = pos;
            iBraceletplusHelper.addRunningData("WALLPAPER_WATCH_TIME_BELOW_CONTENT-" + macid, String.valueOf(timeBelowContent));
            switch (pos) {
                case 0://None
                    ivWallpaperBottom.setVisibility(View.INVISIBLE);
                    break;
                case 1://Date
                    ivWallpaperBottom.setImageResource(R.mipmap.wallpaper_date);
                    ivWallpaperBottom.setVisibility(View.VISIBLE);
                    break;
                case 2://Sleep
                    ivWallpaperBottom.setImageResource(R.mipmap.wallpaper_sleep);
                    ivWallpaperBottom.setVisibility(View.VISIBLE);
                    break;
                case 3://HR
                    ivWallpaperBottom.setImageResource(R.mipmap.wallpaper_hr);
                    ivWallpaperBottom.setVisibility(View.VISIBLE);
                    break;
                case 4://Step
                    ivWallpaperBottom.setImageResource(R.mipmap.wallpaper_step);
                    ivWallpaperBottom.setVisibility(View.VISIBLE);
                    break;
            }
            // Until an image is shown, this overlay stays hidden, so the preview shows no overlays
            // before a picture is chosen.
            if(shownPic){
                ivWallpaperBottom.setVisibility(View.VISIBLE);
            }else{
                ivWallpaperBottom.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Mirror of updateTimeBelowContent for the area above the time. A nonzero choice equal to
     * timeBelowContent is refused with the same dialog.
     */
    private void updateTimeAboveContent(int pos,boolean shownPic){
        if ((timeBelowContent > 0) && (pos == timeBelowContent)){
            new AlertDialog.Builder( getActivity())
                    .setTitle(R.string.Custom_Paper)
                    .setMessage(R.string.Show_Same_Error)
                    .setPositiveButton(R.string.action_ok, null)
                    .show();
        }else{

            tvTimeUp.setText(itemsTimeExtraInfo[pos]);
            timeAboveContent = pos;
            iBraceletplusHelper.addRunningData("WALLPAPER_WATCH_TIME_ABOVE_CONTENT-" + macid, String.valueOf(timeAboveContent));
            switch(pos){
                case 0://None
                    ivWallpaperTop.setVisibility(View.INVISIBLE);
                    break;
                case 1://Date
                    ivWallpaperTop.setImageResource(R.mipmap.wallpaper_date);
                    ivWallpaperTop.setVisibility(View.VISIBLE);
                    break;
                case 2://Sleep
                    ivWallpaperTop.setImageResource(R.mipmap.wallpaper_sleep);
                    ivWallpaperTop.setVisibility(View.VISIBLE);
                    break;
                case 3://HR
                    ivWallpaperTop.setImageResource(R.mipmap.wallpaper_hr);
                    ivWallpaperTop.setVisibility(View.VISIBLE);
                    break;
                case 4://Step
                    ivWallpaperTop.setImageResource(R.mipmap.wallpaper_step);
                    ivWallpaperTop.setVisibility(View.VISIBLE);
                    break;
            }
            // Visibility follows shownPic, as in updateTimeBelowContent, so the top overlay
            // appears only once an image exists.
            if(shownPic){
                ivWallpaperTop.setVisibility(View.VISIBLE);
            }else{
                ivWallpaperTop.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Moves the overlay panel to one corner of civWallpaper. An index outside 0 to 3 throws at the
     * label lookup before anything is saved.
     */
    private void updateTimePosContent(int pos,boolean shownPic){
        tvTimePos.setText(itemsTimePos[pos]);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)rlWallpaperPanel.getLayoutParams();
        // Removes the three alignment rules first, so the rules of the previous corner don't stack
        // with the new ones. The two upper corners set no bottom rule and depend on their top
        // margin.
        lp.removeRule(RelativeLayout.ALIGN_LEFT);
        lp.removeRule(RelativeLayout.ALIGN_RIGHT);
        lp.removeRule(RelativeLayout.ALIGN_BOTTOM);
        // The side margin is 20dp from the left or right edge, and the edge margin is 35dp from
        // the top or bottom. Example: index 0 aligns right and bottom, with 20dp on the right and
        // 35dp at the bottom.
        int sideMargin = ViewUtil.dp2px(this, 20);
        int edgeMargin = ViewUtil.dp2px(this, 35);
        timePos = pos;
        // The position is saved before the layout changes. initData reads it back with "3" as the
        // default.
        iBraceletplusHelper.addRunningData("WALLPAPER_WATCH_TIME_POS-" + macid, String.valueOf(timePos));
        switch(pos){
            case 0:
                lp.addRule(RelativeLayout.ALIGN_RIGHT,R.id.civWallpaper);
                lp.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.civWallpaper);
                lp.setMargins(0,0,sideMargin,edgeMargin);
                break;
            case 1:
                lp.addRule(RelativeLayout.ALIGN_RIGHT,R.id.civWallpaper);
                lp.setMargins(0,edgeMargin,sideMargin,0);
                break;
            case 2:
                lp.addRule(RelativeLayout.ALIGN_LEFT,R.id.civWallpaper);
                lp.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.civWallpaper);
                lp.setMargins(sideMargin,0,0,edgeMargin);
                break;
            case 3:
                lp.addRule(RelativeLayout.ALIGN_LEFT,R.id.civWallpaper);
                lp.setMargins(sideMargin,edgeMargin,0,0);
                break;
        }
        rlWallpaperPanel.setLayoutParams(lp);
        // The time icon stays hidden until an image is chosen, like the content icons above and
        // below it.
        if (shownPic){
            ivWallpaperTime.setVisibility(View.VISIBLE);
        }else {
            ivWallpaperTime.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Checks run in this order: device busy, duplicate content, then conversion. A failed check
     * returns before the next step, so no file is written and no screen opens.
     */
    @OnClick(R.id.btUpdate)
    void OnClickbUpdate() {
        // A sync flag of "1" means the device is busy: the user gets a toast and nothing else
        // happens. Any other value goes on.
        int syncProcessing = Integer.valueOf(iBraceletplusHelper.getRunningData("com.lanratra.ibraceletplus.rswaves.SYNC_PROCESSING", "0"));
        if (syncProcessing == 1) {
            Toast.makeText(getActivity(), getString(R.string.Device_Busy), Toast.LENGTH_SHORT).show();
            return;
        }
        // Repeats the pickers' duplicate check, which also covers equal values restored from saved
        // data at startup.
        if ((timeAboveContent > 0) && (timeAboveContent == timeBelowContent)){
            new AlertDialog.Builder( getActivity())
                    .setTitle(R.string.Custom_Paper)
                    .setMessage(R.string.Show_Same_Error)
                    .setPositiveButton(R.string.action_ok, null)
                    .show();
            return;
        }
        // Sends the current field values to the converter. If it returns false, a failure toast is
        // shown and the OTA screen does not open.
        if (!translateBmpToBin(timePos,timeAboveContent,timeBelowContent,fontRed,fontGreen,fontBlue)) {
            Toast.makeText(getActivity(), R.string.upgrade_new_wallpaper_failure, Toast.LENGTH_SHORT).show();
            return;
        }
        // The extras hold the image path, the layout indexes and the ARGB font color. This class's
        // onActivityResult handles only the picker request code, so the REQUEST_CUSTOMWALLPAPER
        // result goes only to super.
        Intent intent = new Intent(getActivity(), OtaWallpaperActivity.class);
        intent.putExtra("newFilename", newFilename);
        intent.putExtra("timePos", timePos);
        intent.putExtra("timeAboveContent", timeAboveContent);
        intent.putExtra("timeBelowContent", timeBelowContent);
        intent.putExtra("fontColor", fontColor);
        getActivity().startActivityForResult(intent, CommonAttributes.REQUEST_CUSTOMWALLPAPER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed picker result is handled. A cancelled picker leaves newFilename and the
        // preview as they were.
        if ((resultCode == RESULT_OK) && (requestCode == PictureConfig.CHOOSE_REQUEST)) {
            // Width and height are read again here, because initView kept them only as locals
            // captured by its listeners.
            final int watchWidth = Integer.valueOf(iBraceletplusHelper.getRunningData("WALLPAPER_WATCH_WIDTH-" + macid, "240"));
            final int watchHeight = Integer.valueOf(iBraceletplusHelper.getRunningData("WALLPAPER_WATCH_HEIGHT-" + macid, "240"));
            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
            // Each item overwrites newFilename. The selector allows at most one, so the loop
            // normally runs once.
            for (int i = 0,len = selectList.size(); i < len; i++) {
                Log.i(TAG, "select result:" + selectList.get(i).getPath());
                // Uses the crop output path, which has the watch's aspect ratio, not the original
                // gallery path.
                newFilename = selectList.get(i).getCutPath();
                Log.i(TAG, "select result cut:" + newFilename);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // 设置为ture只获取图片大小
                opts.inJustDecodeBounds = true;

                // With inJustDecodeBounds set, only the size is read into outWidth and outHeight;
                // no pixels are loaded.
                Bitmap bitmap = BitmapFactory.decodeFile(newFilename, opts);
                if (bitmap == null) {
                    Log.e(TAG, "通过options获取到的bitmap为空 ===");
                }
                int height = opts.outHeight;
                int width = opts.outWidth;
                // Refuses an image smaller than the watch on either side and restores the last
                // saved path, so newFilename matches the preview again. Example: a 200 by 240 crop
                // for a 240 by 240 watch is refused. If the file cannot be decoded, the outputs
                // are -1, which is also refused.
                if ((width < watchWidth) || (height < watchHeight)) {
                    Toast.makeText(getActivity(), getString(R.string.Image_Frame_Error), Toast.LENGTH_SHORT).show();
                    newFilename = iBraceletplusHelper.getRunningData("WALLPAPER_WATCH_IMG_FILENAME-" + macid, "");
                    return;
                }
                // The path is saved before the preview refresh, so initView restores this image on
                // the next start.
                iBraceletplusHelper.addRunningData("WALLPAPER_WATCH_IMG_FILENAME-" + macid, newFilename);
                civWallpaper.setImageURI(Uri.fromFile(new File(newFilename)));
                ivWallpaper.setImageURI(Uri.fromFile(new File(newFilename)));
                ivWallpaperTime.setVisibility(View.VISIBLE);
                tvClickTip.setVisibility(View.INVISIBLE);

                if (!newFilename.isEmpty()) {
                    enableUpdate();
                }
                // shownPic is now true, so these calls show the time and content overlays at their
                // current positions.
                updateTimePosContent(timePos,!newFilename.isEmpty());
                updateTimeAboveContent(timeAboveContent,!newFilename.isEmpty());
                updateTimeBelowContent(timeBelowContent,!newFilename.isEmpty());
            }
        }
    }

    /**
     * Called from initView and onActivityResult whenever an image path is set. Enables the update
     * button and turns its text blue.
     */
    private void enableUpdate() {
        btUpdate.setEnabled(true);
        btUpdate.setTextColor(getResources().getColor(R.color.blue));
    }

    /**
     * Decodes the chosen image, reads the watch's saved settings (with defaults), flattens the
     * pixels to bytes and has the native routine fill an output buffer. It then copies the number
     * of bytes the routine reports, replaces wallpaper.bin and returns true. It returns false if
     * the image cannot be decoded or an IOException occurs.
     */
    private boolean translateBmpToBin(int timePos, int timeAboveContent, int timeBelowContent,int fontRed,int fontGreen,int fontBlue) {
        try {
            Bitmap bitmap = fileToBitmap();
            if (bitmap == null) {
                return false;
            }

            // Color mode, shape, unit width and review size are read on every call with fixed
            // defaults. They are passed only to the native routine and are logged below.
            int watchColorType = Integer.valueOf(iBraceletplusHelper.getRunningData("WALLPAPER_WATCH_COLORMODE-" + macid, "0"));
            int watchShapeType = Integer.valueOf(iBraceletplusHelper.getRunningData("WALLPAPER_WATCH_SHAPE-" + macid, "0"));
            int watchWidth = Integer.valueOf(iBraceletplusHelper.getRunningData("WALLPAPER_WATCH_WIDTH-" + macid, "240"));
            int watchHeight = Integer.valueOf(iBraceletplusHelper.getRunningData("WALLPAPER_WATCH_HEIGHT-" + macid, "240"));
            int watchUnitWidth = Integer.valueOf(iBraceletplusHelper.getRunningData("WALLPAPER_WATCH_UNITWIDTH-" + macid, "30"));
            int watchReviewWidth = Integer.valueOf(iBraceletplusHelper.getRunningData("WALLPAPER_WATCH_REVIEWWIDTH-" + macid, "160"));
            int watchReviewHeight = Integer.valueOf(iBraceletplusHelper.getRunningData("WALLPAPER_WATCH_REVIEWHEIGHT-" + macid, "160"));

            // Raw pixel bytes in the bitmap's own config and row order, with no header or
            // compression.
            byte[] img_data = BitmapBytes(bitmap);

            // Reserves eight bytes per watch pixel. Example: a 240 by 240 watch gets 240*240*4*2 =
            // 460800 bytes. The length the native routine returns must fit in this, or arraycopy
            // throws.
            int buf_size = watchWidth * watchHeight * 4 * 2;
            byte[] buffer = new byte[buf_size];

            Log.i("translateBmpToBin:", "watchColorType: " + watchColorType);
            Log.i("translateBmpToBin:", "watchShapeType: " + watchShapeType);
            Log.i("translateBmpToBin:", "watchWidth: " + watchWidth);
            Log.i("translateBmpToBin:", "watchHeight: " + watchHeight);
            Log.i("translateBmpToBin:", "watchUnitWidth: " + watchUnitWidth);
            Log.i("translateBmpToBin:", "watchReviewWidth: " + watchReviewWidth);
            Log.i("translateBmpToBin:", "watchReviewHeight: " + watchReviewHeight);
            // The native routine writes into buffer and returns the byte count. Arguments are
            // passed in the order the native declaration lists them.
            int filelen = wallpapergendataFromJNI(img_data, buffer, watchColorType, watchShapeType, watchWidth, watchHeight, watchReviewWidth, watchReviewHeight, watchUnitWidth,timePos,timeAboveContent,timeBelowContent,fontRed,fontGreen,fontBlue);
            byte[] bin_data = new byte[filelen];
            System.arraycopy(buffer, 0, bin_data, 0, filelen);
/*为得到的数据文件生成文件名称*/
            String binfileName = SysUtil.createSDCardDir("/RSWaveS/firmware") + "/wallpaper.bin";

            File binFile = new File("", binfileName);
            // Any earlier file is deleted before writing, so only the new data is left at that
            // path.
            if (binFile.exists()) {
                binFile.delete();
            }

            // An IOException here, or from earlier steps in the try, skips the return and ends in
            // false.
            writeSDFile(binfileName, bin_data);
            return true;
        } catch (IOException e) {

        }
        return false;
    }

    /**
     * True on Android 6.0 (API level 23, M) or newer.
     */
    private static boolean checkSDK() {
        // 判断SDK版本是不是6.0或者高于6.0

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }


    /**
     * 获取应用的数据存储目录
     *
     * @param context
     * @param type
     * @return
     */
    public static String getFilePath(Context context, String type) {
        // Uses the app-specific external files directory for type if external storage is mounted,
        // otherwise a type folder under the internal files directory. It creates the whole chain
        // of missing folders and returns the path.
        String filePath;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { //外部存储可用
            filePath = context.getExternalFilesDir(type).getAbsolutePath();

        } else {  //外部存储不可用
            filePath = context.getFilesDir() + File.separator + type;
        }

        File file = new File(filePath);
        if (!file.exists())
            file.mkdirs();

        return filePath;
    }

    /**
     * 在SD卡上创建文件
     */
    public static void makeRootDirectory(String filePath) {
        // mkdir creates only the last path element, so the parent folders must already exist.
        // Errors are logged instead of thrown, and a failed mkdir is silent.
        File file = null;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception e) {
            Log.i("error:", e + "");
        }
    }

    // 从资源中获取图片

    private Bitmap imgToBitmap() {

        // Decodes a bitmap bundled in the app's mipmap resources.
        return BitmapFactory.decodeResource(getApplication().getResources(), R.mipmap.qian1);
    }

    //从路径中获取Bitmap
    private Bitmap fileToBitmap() {
        // Reads newFilename at call time. A missing file returns null, and BitmapFactory also
        // returns null for data it cannot decode. The stream is closed after decoding, and a
        // failed close is ignored.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(newFilename);
        } catch (FileNotFoundException e) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(fis);
        try {
            fis.close();
        } catch (IOException e) {

        }
        return bitmap;
    }

    //Bitmap转成byte[]
    public static byte[] BitmapBytes(Bitmap bitmap) {
        // The buffer is sized to the bitmap's byte count, and copyPixelsToBuffer copies pixels in
        // the bitmap's config without conversion. Example: a 240 by 240 ARGB_8888 bitmap gives
        // 240*240*4 = 230400 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);

        return buffer.array();
    }

    /**
     * 加载bitmap并进行采样压缩
     * @param bytes 字节数组
     * @param inSampleSize   压缩倍率
     * @return bitmap
     */
    public Bitmap getScaleBitmap(byte[] bytes, int inSampleSize){
        // The first decode reads only the bounds and its result is not used. The second decode
        // applies the sample size, where 2 halves each side, and RGB_565 at two bytes per pixel.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes,0,bytes.length, options);
        options.inSampleSize = inSampleSize;
        //颜色模式 为RGB_565  这是每像素占用2byte
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes,0,bytes.length, options);
    }

    /**
     * 保存bitmap到本地文件
     * @param bitmap bitmap
     * @throws IOException 文件异常
     */
    public static void saveImage(Bitmap bitmap, String fileName, String filePath) throws IOException {
        // filePath is appended to SAVE_REAL_PATH as plain text, so it needs a leading separator.
        // Example: filePath "/x" and fileName "a.jpg" give SAVE_REAL_PATH/x/a.jpg, saved as a JPEG
        // at quality 80.
        String path = SAVE_REAL_PATH + filePath;
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(path, fileName);
        if (!file.exists()) {
            file.createNewFile();
        }
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        bos.flush();
        bos.close();
    }

    /**
     * 把处理后的数据输出.bin文件
     */
    public void writeSDFile(String binFileName, byte[] bin_data) throws IOException {

        // FileOutputStream creates the file or truncates an existing one. The finally block closes
        // the stream even if the write fails, and the exception still reaches the caller.
        File file = new File(binFileName);

        FileOutputStream fos = new FileOutputStream(file);

        try {
            fos.write(bin_data);
        } finally {
            fos.close();
        }

    }

    /**
     * Implemented in the library that the static block loads.
     */
    public native String stringFromJNI();
    /**
     * Takes the pixel bytes, writes the watch's binary data into binData and returns how many
     * bytes it wrote; translateBmpToBin copies exactly that many. The color and layout arguments
     * are the values stored in this activity's fields and running data.
     */
    public native int wallpapergendataFromJNI(byte[] imgData, byte[] binData, int colorFormat, int wallpaperShape, int wallpaperWidth, int wallpaperHeight, int reviewWidth, int reviewHeight, int wallpaperUnitByte, int timePos, int timeAboveContent,int timeBelowContent, int fontRed, int fontGreen, int fontBlue);

}
