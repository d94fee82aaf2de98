/*
 * Shows a floating text panel over other apps as a system overlay window, and lets JavaScript fill
 * it with text. show builds the view tree once and adds it through the WindowManager. The shared
 * params object holds the window's position and size; the drag and pinch handlers both change it
 * and push it back with updateViewLayout. A tap lays a second overlay window of the same bounds on
 * top, whose button starts the current activity's class. All sizes are scaled from a 720-px-wide
 * design by scaleFromDesignPx.
 */
package com.bralavan.outeyeai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class FloatingWindowModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext reactContext;
  private WindowManager windowManager;
  /**
   * The main overlay window, or null when none is shown; show and hide test it.
   */
  private View floatView;
  /**
   * The tap overlay window, or null when none is shown; showOverlayLayer uses it to avoid stacking
   * a second one.
   */
  private View overlayView;
  private TextView textView;
  private FrameLayout emptyContainer;
  private ImageView emptyImageView;
  private TextView emptyTextView;
  /**
   * Shared by show, the drag and pinch handlers, and showOverlayLayer, which copies its size and
   * position.
   */
  private WindowManager.LayoutParams params;
  private ScaleGestureDetector scaleGestureDetector;

  public FloatingWindowModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @NonNull
  @Override
  public String getName() {
    return "FloatingWindow";
  }

  @ReactMethod
  public void show(String initialText) {
    // Without the overlay permission, adding a TYPE_APPLICATION_OVERLAY window would be refused,
    // so the call returns quietly; JavaScript can check first with checkOverlayPermission.
    if (!Settings.canDrawOverlays(reactContext)) {
      return;
    }

    // A second show while a window exists is ignored, and its initialText is not applied.
    if (floatView != null) {
      return;
    }

    windowManager = (WindowManager) reactContext.getSystemService(Context.WINDOW_SERVICE);
    // On a 1080-px-wide screen the scale is 1.5, so the window is 960 x 513. FLAG_NOT_FOCUSABLE
    // leaves key input with the app underneath, while touches on the window still reach it.
    params = new WindowManager.LayoutParams(
      scaleFromDesignPx(640),
      scaleFromDesignPx(342),
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
      PixelFormat.TRANSLUCENT
    );
    // With TOP|LEFT gravity, x and y are offsets from the top-left corner, and the drag clamping
    // depends on that.
    params.gravity = Gravity.TOP | Gravity.LEFT;
    params.x = scaleFromDesignPx(40);
    params.y = scaleFromDesignPx(64);

    // floatView is assigned before addView because the gesture handlers update the window through
    // it.
    floatView = createFloatingView(initialText);
    windowManager.addView(floatView, params);
  }

  private View createFloatingView(String initialText) {
    //////////////////文字部分//////////////////////////
    FrameLayout floatingLayout = new FrameLayout(reactContext);
    // Clips the children to the rounded outline of the background.
    floatingLayout.setClipToOutline(true);
    floatingLayout.setPadding(0, 0, 0, 0);
    floatingLayout.setBackground(ContextCompat.getDrawable(reactContext, R.drawable.rounded_corners));

    LinearLayout layout = new LinearLayout(reactContext);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(scaleFromDesignPx(20), scaleFromDesignPx(20), scaleFromDesignPx(20), scaleFromDesignPx(20));

    ScrollView scrollView = new ScrollView(reactContext);
    // The text starts empty; initialText goes to the placeholder caption instead.
    textView = new TextView(reactContext);
    textView.setText("");
    textView.setTextColor(Color.parseColor("#222222"));
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFromDesignPx(34));
    scrollView.addView(textView);

    layout.addView(scrollView);
    floatingLayout.addView(layout);
    //////////////////////////////////////////////////////////////////////////

    //////////////////默认图片部分//////////////////////////
    emptyContainer = new FrameLayout(reactContext);
    emptyContainer.setLayoutParams(new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    ));

    LinearLayout emptyLayout = new LinearLayout(reactContext);
    emptyLayout.setOrientation(LinearLayout.VERTICAL);
    emptyLayout.setGravity(Gravity.CENTER_HORIZONTAL);
    FrameLayout.LayoutParams emptyLayoutParams = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT,
      FrameLayout.LayoutParams.WRAP_CONTENT
    );
    emptyLayoutParams.gravity = Gravity.CENTER;
    emptyLayout.setLayoutParams(emptyLayoutParams);

    // 添加图片
    emptyImageView = new ImageView(reactContext);
    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
      scaleFromDesignPx(180),
      scaleFromDesignPx(180)
    );
    emptyImageView.setLayoutParams(iconParams);
    emptyImageView.setImageResource(R.drawable.empty_translation);
    emptyImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

    // 添加文字
    emptyTextView = new TextView(reactContext);
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    );
    textParams.topMargin = scaleFromDesignPx(10);
    emptyTextView.setLayoutParams(textParams);
    emptyTextView.setText(initialText);
    emptyTextView.setTextColor(Color.parseColor("#3D3D3D"));
    emptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFromDesignPx(28));

    // 组装组件
    emptyLayout.addView(emptyImageView);
    emptyLayout.addView(emptyTextView);
    emptyContainer.addView(emptyLayout);
    floatingLayout.addView(emptyContainer);
    //////////////////////////////////////////////////////////////////////////

    //////////////////触碰操作部分//////////////////////////
    View touchView = new View(reactContext);
    FrameLayout.LayoutParams touchViewParams = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    );
    touchViewParams.gravity = Gravity.CENTER;
    touchView.setLayoutParams(touchViewParams);
    // The bounds are computed once, when the view is built. On a 1080-px screen the width is
    // limited to 600..1020, and the base size is 960 x 513.
    int screenWidth = reactContext.getResources().getDisplayMetrics().widthPixels;
    int minWidth = scaleFromDesignPx(400);
    int maxWidth = screenWidth - scaleFromDesignPx(40);
    float baseWidth = scaleFromDesignPx(640);
    float baseHeight = scaleFromDesignPx(342);
    scaleGestureDetector = new ScaleGestureDetector(reactContext, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      // The factor builds up over every pinch, so each pinch continues from the size the last one
      // left.
      float scale = 1.0f;

      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        // For example, a factor of 1.2 gives 1152, which is clamped to 1020. The ratio is then
        // 1020/960 = 1.0625, so the height is 545, and the aspect ratio follows the clamped width.
        scale *= detector.getScaleFactor();

        // 计算目标宽度并限制范围
        int newW = (int)(baseWidth * scale);
        newW = Math.max(minWidth, Math.min(newW, maxWidth));

        // 根据比例调整高度
        float ratio = (float)newW / baseWidth;
        int newH = (int)(baseHeight * ratio);

        // 更新窗口大小
        params.width = newW;
        params.height = newH;
        windowManager.updateViewLayout(floatView, params);
        return true;
      }
    });

    // 添加 OnTouchListener 来处理触摸事件
    touchView.setOnTouchListener(new View.OnTouchListener() {
      private int initialX, initialY;
      private float initialTouchX, initialTouchY;
      private boolean isClick = false; // 用于跟踪是否为点击

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // The detector sees every event first, so a pinch is tracked while the switch below still
        // handles dragging.
        scaleGestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            // 记录初始位置
            initialX = params.x;
            initialY = params.y;
            initialTouchX = event.getRawX();
            initialTouchY = event.getRawY();
            isClick = true; // 假设这是一个点击
            return true;

          case MotionEvent.ACTION_MOVE:
            // 计算新位置
            int newX = initialX + (int)(event.getRawX() - initialTouchX);
            int newY = initialY + (int)(event.getRawY() - initialTouchY);

            // A move past 2 design px (3 px on a 1080-px screen) turns the gesture into a drag for
            // the rest of the gesture.
            if (Math.abs(event.getRawX() - initialTouchX) > scaleFromDesignPx(2)
                || Math.abs(event.getRawY() - initialTouchY) > scaleFromDesignPx(2)) {
              isClick = false; // 如果移动超过一定距离，则不是点击
            }

            // 限制窗口不超出屏幕
            int screenPadding = scaleFromDesignPx(20); // 添加20px的边距
            DisplayMetrics metrics = reactContext.getResources().getDisplayMetrics();
            // v is the full-window touch view, so its width is the window width. On a 1080-px
            // screen, a 960-px window stays within x 30..90. If the window is wider than that, the
            // padding wins.
            newX = Math.max(screenPadding, Math.min(metrics.widthPixels - v.getWidth() - screenPadding, newX));
            newY = Math.max(screenPadding, Math.min(metrics.heightPixels - v.getHeight() - screenPadding, newY));

            params.x = newX;
            params.y = newY;
            windowManager.updateViewLayout(floatView, params);
            return true;

          case MotionEvent.ACTION_UP:
            // Only a down/up with no move past the threshold opens the overlay.
            if (isClick) {
              // 如果是点击，显示方块
              showOverlayLayer();
            }
            return true;
        }
        // Other actions, such as second-finger events, return false; the scale detector has
        // already seen them.
        return false;
      }
    });
    // 将 touchView 添加到浮动布局
    floatingLayout.addView(touchView);
    //////////////////////////////////////////////////////////////////////////

    return floatingLayout;
  }

  /**
   * The overlay copies the main window's size and position at the moment of the tap, so it covers
   * the window exactly. Its bounds are not updated afterwards.
   */
  private void showOverlayLayer() {
    // 如果已经显示了方块，则不需要再创建
    if (overlayView != null) return;

    // 创建一个新的浮动布局
    FrameLayout overlayLayout = new FrameLayout(reactContext);

    // 设置让内容可裁剪
    overlayLayout.setClipToOutline(true);
    // 创建圆角背景
    overlayLayout.setBackground(ContextCompat.getDrawable(
      reactContext, R.drawable.rounded_corners2
    ));

    // 添加返回应用的按钮
    ImageButton rectButton = new ImageButton(reactContext);
    rectButton.setBackground(null);
    rectButton.setImageResource(R.drawable.ic_back_app);
    rectButton.setScaleType(ImageButton.ScaleType.CENTER_CROP);
    FrameLayout.LayoutParams rectParams = new FrameLayout.LayoutParams(
      scaleFromDesignPx(92),
      scaleFromDesignPx(92),
      Gravity.TOP | Gravity.END
    );
    rectButton.setLayoutParams(rectParams);
    overlayLayout.addView(rectButton);

    // 设置任何位置点击事件监听器，点击任何位置退出浮动窗口
    overlayLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideOverlayLayer();
      }
    });
    // 设置方块点击事件监听器，点击方块打开主活动
    rectButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // 创建 Intent 并启动主活动
        if (getCurrentActivity() != null) {
          Intent intent = new Intent(reactContext, getCurrentActivity().getClass()); // 获取当前活动的类
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 添加启动时的标志
          reactContext.startActivity(intent); // 启动活动
        }
        // 移除浮动窗口
        hideOverlayLayer();
      }
    });

    // 设置浮动布局的参数
    WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams(
      params.width, // 宽度
      params.height, // 高度
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
      PixelFormat.TRANSLUCENT
    );
    overlayParams.gravity = Gravity.TOP | Gravity.LEFT;
    overlayParams.x = params.x; // 设置与浮动窗口一致的位置
    overlayParams.y = params.y;

    // overlayView is set before addView so that the guard above blocks a second creation.
    overlayView = overlayLayout;

    // 添加浮动布局到WindowManager
    windowManager.addView(overlayLayout, overlayParams);
  }

  /**
   * Does nothing when no overlay is shown; clearing the field lets the next tap create a new
   * overlay.
   */
  private void hideOverlayLayer() {
    if (windowManager != null && overlayView != null) {
      windowManager.removeView(overlayView); // 移除浮动布局
      overlayView = null; // 设置为null以允许再次创建
    }
  }

  @ReactMethod
  public void hide() {
    // The overlay is removed first so that it is not left on screen without the window it covers.
    hideOverlayLayer();
    if (windowManager != null && floatView != null) {
      windowManager.removeView(floatView);
      floatView = null;
    }
  }

  @ReactMethod
  public void updateText(String text) {
    if (textView != null) {
      textView.post(() -> {
        // 隐藏空容器
        if (emptyContainer != null) {
          emptyContainer.setVisibility(View.GONE);
        }

        // 更新文字
        textView.setText(text);

        // 强制刷新
        textView.invalidate();

        // 滚动到底部
        ViewParent parent = textView.getParent();
        // The scroll is posted again so it runs after the new text is laid out and the real bottom
        // is known.
        if (parent instanceof ScrollView) {
          ((ScrollView) parent).post(() -> {
            ((ScrollView) parent).fullScroll(View.FOCUS_DOWN);
          });
        }
      });
    }
  }

  @ReactMethod
  public void checkOverlayPermission(Callback callback) {
    // Returns the permission state to JavaScript as a boolean through the callback.
    callback.invoke(Settings.canDrawOverlays(getReactApplicationContext()));
  }

  @ReactMethod
  public void openOverlayPermissionSettings() {
    // Opens the system screen that grants the overlay permission to this package; NEW_TASK is
    // required when starting from the application context.
    Intent intent = new Intent(
      Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
      Uri.parse("package:" + reactContext.getPackageName())
    );
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    reactContext.startActivity(intent);
  }

  @ReactMethod
  public void moveAppToBackground() {
    Activity activity = getCurrentActivity();
    if (activity != null) {
      // true moves the whole task back even when this activity is not its root.
      activity.moveTaskToBack(true);
    }
  }

  /** 根据720px设计稿和当前屏幕宽度动态缩放px值 */
  private int scaleFromDesignPx(int designPx) {
    int screenWidth = reactContext.getResources().getDisplayMetrics().widthPixels;
    float scale = screenWidth / 720f;
    return (int) (designPx * scale + 0.5f);
  }
}
