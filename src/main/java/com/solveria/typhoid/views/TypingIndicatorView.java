/*
 * Fixed typing indicator for a history list: a static image on a gray rounded background, sized 40
 * by 16 dp, that binds no data and asks for wrap-content height.
 */
package com.solveria.typhoid.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solveria.typhoid.R;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.HistoryItem;
import com.solveria.typhoid.model.Room;

public class TypingIndicatorView extends ImageView implements HistoryItemInnerView {
  public TypingIndicatorView(Context context) {
    super(context);
    setImageResource(R.drawable.typing);
    setBackgroundResource(R.drawable.rounded_edges_gray);
    setMaxWidth(40);
    setMaxHeight(20);
    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Util.getDp(context, 40), Util.getDp(context, 16));
    setLayoutParams(rlp);
  }

  @Override
  public void convert(Context act, Room room,
      HistoryItem item) {

  }

  @Override
  public View asView() {
    return this;
  }

  @Override
  public int desiredHeight(int maxWidth) {
    return RelativeLayout.LayoutParams.WRAP_CONTENT;
  }

}
