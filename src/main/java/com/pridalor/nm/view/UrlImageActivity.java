/*
 * Shows one image from a URL full screen. The URL comes from the "ImageUrl" intent extra and is
 * loaded with Picasso into a PhotoView while a progress bar spins. On success the image fades in.
 * On failure an error dialog is shown whose OK button closes the screen. Tap and long press on the
 * close button both leave. Opening and finishing use the same custom transition.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.photoview.PhotoView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class UrlImageActivity extends AppCompatActivity {

  /**
   * Set to null in onDestroy, which is why the Picasso callbacks check it.
   */
  private ProgressBar progressBar;

  @Override public void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    try {
      overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
    } catch (Exception e) {
      e.printStackTrace();
    }

    setContentView(R.layout.activity_url_image);

    progressBar = findViewById(R.id.progressbar);
    PhotoView photoView = findViewById(R.id.photo_view);
    ImageView btnClose = findViewById(R.id.btn_close);

    // The photo view starts faded out, and every load outcome below fades it back in.
    Lib.fadeOut(photoView);
    Picasso.get().load(R.drawable.ic_close_border).into(btnClose);

    try {
      int color = Branding.appDefaultColorDark;
      // A brand colour equal to ltGray6 or to 0x000000 is replaced with opaque white 0xFFFFFFFF
      // for the spinner.
      if (color == ContextCompat.getColor(this, R.color.ltGray6) || color == 0x000000) {
        color = 0xFFFFFFFF;
      }
      // Before Lollipop the drawable is wrapped and tinted; later versions use an SRC_IN filter,
      // which keeps the spinner's shape and replaces its colour.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        Drawable drawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
        DrawableCompat.setTint(drawable, color);
        progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(drawable));
      } else {
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    String imageUrl = "";
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      imageUrl = bundle.getString("ImageUrl");
      // The extras are cleared after the URL has been read.
      bundle.clear();
    }

    // A null or empty URL skips loading and only fades the empty view in.
    if (imageUrl != null && imageUrl.length() > 0) {
      progressBar.setVisibility(View.VISIBLE);
      Picasso.get().load(imageUrl).into(photoView, new Callback() {
        @Override public void onSuccess() {
          if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
          }
          Lib.fadeIn(new View[]{photoView});
        }

        @Override public void onError(Exception e) {
          if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
          }
          // A screen the system has already destroyed shows no dialog.
          if (!isDestroyed()) {
            UrlImageActivity.this.onErrorLoadingImage();
          }
          Lib.fadeIn(new View[]{photoView});
        }
      });
    } else {
      Lib.fadeIn(new View[]{photoView});
    }

    // A tap closes the screen through onBackPressed.
    btnClose.setOnClickListener(new OnOneClickListener() {
      @Override
      public void onOneClick(View v) {
        onBackPressed();
      }
    });

    // A long press also closes the screen, and returning true consumes the event.
    btnClose.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        onBackPressed();
        return true;
      }
    });
  }

  @Override public void onDestroy() {
    super.onDestroy();
    progressBar = null;
  }

  @Override
  public void finish() {
    super.finish();
    try {
      // The transition is applied again after finish so that leaving animates too.
      overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * On error loading image handler
   */
  private void onErrorLoadingImage () {
    Lib.ShowAlertDialog(this, null, LocStringUtil.getString(
      this, R.string.ERROR_MSG), LocStringUtil.getString(this, R.string.OK_LBL_TAG), new View.OnClickListener()
    {
        // The dialog is read from the button's tag and cancelled, then the screen closes.
        @Override public void onClick(View v) {
          ((Dialog)v.getTag()).cancel();
          onBackPressed();
        }
      });
  }
}
