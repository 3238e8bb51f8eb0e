/*
 * Lists up to eight checkable options whose labels come from string resources, each with an
 * optional drawable icon. Each row's checkbox reads and writes the shared wizard item's option
 * flags. List position maps to option index position + 1, so row 0 is option 1.
 */
package dravenia.android.alpha.add;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import dravenia.android.alpha.R;

public class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.OptionViewHolder> {

  private List<String> options;
  private Context context;

  public class OptionViewHolder extends RecyclerView.ViewHolder {

    ImageView icon;
    CheckBox checkBox;
    /**
     * Adapter position of the bound row, read by the checkbox listener to choose the option flag.
     */
    int index;

    public OptionViewHolder(View itemView) {
      super(itemView);
      icon = itemView.findViewById(R.id.option_image);
      checkBox = itemView.findViewById(R.id.option_checkbox);
      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (isChecked) {
            AddWizardActivity.item.enableOptByIndex(index + 1);
          } else {
            AddWizardActivity.item.disableOptByIndex(index + 1);
          }
        }
      });
    }
  }

  public OptionsAdapter(Context context) {
    this.options = new ArrayList<>();
    this.context = context;
    // Collects option labels from string resources until the first missing one
    for (int x = 1; x <= 8; x++) {
      String key = "android.core.option" + x + "_s";
      // getIdentifier returns 0 when no resource exists, which ends the loop; with option1 to
      // option3 defined, options holds three labels and option5 is never looked up even if it
      // exists.
      int res = context.getResources().getIdentifier(key, "string", context.getPackageName());
      String opt = res > 0 ? context.getString(res) : null;
      if (opt == null) {
        break;
      }
      options.add(opt);
    }
  }

  @Override
  public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
    View rowView = layoutInflater.inflate(R.layout.options_list, parent, false);
    return new OptionViewHolder(rowView);
  }

  @Override
  public void onBindViewHolder(OptionViewHolder holder, int position) {
    // Set before setChecked, so a listener call fired during binding writes the value just read
    // back to this row's option, not a recycled row's.
    holder.index = position;
    holder.checkBox.setText(options.get(position));
    holder.checkBox.setChecked(AddWizardActivity.item.hasOptByIndex(position + 1));
    // The icon is optional. When no drawable is found, a recycled row's previous image is cleared.
    int res = context.getResources().getIdentifier("option_" + (position + 1),
        "drawable", context.getPackageName());
    if (res > 0) {
      holder.icon.setImageResource(res);
    } else {
      holder.icon.setImageDrawable(null);
    }
  }

  @Override
  public int getItemCount() {
    return options.size();
  }
}
