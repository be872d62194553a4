/*
 * A collapsible bar that lists nearby preview sizes as radio buttons and passes the chosen size to
 * the activity's changePreviewSize. onFinishInflate finds the views and wires up the toggle image.
 * onCreate must be called after that to set the activity and the animations, because clicks and
 * checks are ignored until mInited is set. Tapping the toggle starts a show or hide animation; the
 * content panel and the line become visible in onAnimationStart and are hidden in onAnimationEnd.
 * doUpdate rebuilds the buttons from a size list.
 */
package com.selnevel.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selnevel.nicecamera.R;

import java.util.ArrayList;
import java.util.Collections;

public class SettingBar extends LinearLayout implements  RadioGroup.OnCheckedChangeListener {
	/** 设置页面内容 */
	private View mContent;
	/** 设置滑动页面的控件 */
	private ImageView mImageView;
	/** 设置滑动页面控制线的控件 */
	private ImageView mImageViewLine;
    private Context ctx ;

	public SettingBar(Context context) {
		super(context);
		ctx = context ;

	}

	public SettingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context ;

	}

	public SettingBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ctx = context ;

	}
    private ArrayList<ParamSize> previewArray ;
    /**
     * Lists up to nine sizes centred on the checked one (checkedIndex-4 to checkedIndex+4), or
     * indexes 0 to 6 if none is checked, shifted to stay in range. With 20 sizes, checked 2 gives
     * 0 to 8, and checked 18 gives 11 to 19.
     */
    public void doUpdate(ArrayList<ParamSize> arraySizes)
    {
    	rg.removeAllViews() ;
    	int checkedIndex = -1 ;
    	int i ;
    	int last = 6 ;
    	for(i = 0 ; i < arraySizes.size() ; i++)
		{
			if(arraySizes.get(i).checked) {
				checkedIndex = i ;
				break ;
			}
		}
		if(checkedIndex == -1) {
			i = 0 ;
			last = 6 ;
			
		}
		else {
			i = checkedIndex - 4 ;
			last = checkedIndex + 4  ;
		}
		if(i < 0 ) {
			last = last - i ;
			i = 0 ;
			if(last >= arraySizes.size())
				last = arraySizes.size() - 1 ;
		}
		if(last >= arraySizes.size()) {
			i = i - (last - (arraySizes.size() - 1)) ;
			last = arraySizes.size() - 1 ;
			if(i < 0)
				i = 0 ;
		}
		if(i < 0) i = 0 ;
		if(last >= arraySizes.size())
			last = arraySizes.size() - 1  ;

    	previewArray = new ArrayList<ParamSize>() ;
		for(int m = i ; m <= last ; m++) {
			previewArray.add(new ParamSize(arraySizes.get(m).width,arraySizes.get(m).height,arraySizes.get(m).checked,arraySizes.get(m).oriention)) ;
		}
		// The list is sorted by ParamSize's own ordering. Button ids are then the list position +
		// 1, so an id of 0 means nothing is checked, and onCheckedChanged maps back with checkedId
		// - 1.
		Collections.sort(previewArray) ;
		
    	RadioGroup.LayoutParams layout_param = new RadioGroup.LayoutParams(
				RadioGroup.LayoutParams.WRAP_CONTENT,
				RadioGroup.LayoutParams.WRAP_CONTENT) ;
    	RadioButton rb;
    	int id = 0 ;
    	for(i = 0 ; i < previewArray.size() ; i++ )
    	{
    		rb = new RadioButton(ctx) ;
    		// The label shows the height before the width.
    		rb.setText(previewArray.get(i).height + "*" + previewArray.get(i).width);
    		rb.setId(i+1) ;
    		if(previewArray.get(i).checked)
    			id = rb.getId() ;
    		rg.addView(rb,i,layout_param) ;
    	}
    	// The listener is detached while the checked button is restored, so restoring the current
    	// choice does not call changePreviewSize again.
    	rg.setOnCheckedChangeListener(null) ;

		if(id != 0) {
			rg.clearCheck() ;
			rg.check(id);
		}

		rg.setOnCheckedChangeListener(this);
    	
    	
    }
    
    private RadioGroup rg ;
    private MagicCameraActivity activity ;
	public void onCreate(MagicCameraActivity activity) {
		this.activity = activity ;
		if (mContent == null) {
			mContent = findViewById(R.id.layout_setting_content);
		}

		if (rg == null) {
			rg = (RadioGroup) findViewById(R.id.RG);
		}

		// The offsets are absolute pixels, so each animation moves the bar by only one pixel. The
		// visible change comes from the visibility switches in onAnimationStart and
		// onAnimationEnd.
		showAction = new TranslateAnimation(0f, 0f, 0f,1) ;

		hideAction = new TranslateAnimation(0f, 0f, 1, 0f) ;

		mContent.setVisibility(GONE);

		

		mInited = true ;
	}

	private boolean isHidden=true;

	private TranslateAnimation showAction;// 底部弹出动画效果

	private TranslateAnimation hideAction;// 底部隐藏动画效果

	private boolean performClick = false;

	private boolean mInited = false ;

	private int clickx = 0;

	private View.OnClickListener click = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			// performClick blocks new taps until onAnimationEnd clears it.
			if (!mInited || performClick) {
				return;
			}

			if (showAction == null || hideAction == null) {
				return;
			}

			performClick = true;

			if (isHidden) {
				startAnimation(showAction);
				mImageView.setImageResource(R.drawable.setting_bar_close);
			} else {
				startAnimation(hideAction);
				mImageView.setImageResource(R.drawable.setting_bar_rest);
			}
			// isHidden flips right after startAnimation, before the animation begins on a later
			// draw, so onAnimationStart already sees the new state.
			isHidden = isHidden ? false : true;
		}
	};

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Checks are ignored before onCreate, because activity is not set yet.
		if(mInited) {
			activity.changePreviewSize(previewArray.get(checkedId - 1).width,
					 previewArray.get(checkedId - 1).height);
		}
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		// The panel is hidden only at the end of a hide animation started by a tap. performClick
		// is cleared in every case.
		if (isHidden && performClick) {
			mContent.setVisibility(GONE);
			mImageViewLine.setVisibility(GONE);
		}
		performClick = false;
	}

	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();
		if (!isHidden && performClick) {
			mContent.setVisibility(VISIBLE);
			mImageViewLine.setVisibility(VISIBLE);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mImageView = (ImageView) findViewById(R.id.layout_setting_bar);
		mImageViewLine = (ImageView) findViewById(R.id.layout_setting_bar_line);
		mImageView.setOnClickListener(this.click) ;
		mContent = findViewById(R.id.layout_setting_content);
		rg = (RadioGroup) findViewById(R.id.RG);
	}
}
