/*
 * Lists subtitle results, one row per SubtitleInfo, each showing its file name and language. The
 * row count follows the current size of the subtitles list, so after replacing or changing that
 * list the adapter must be notified before the rows update.
 */
package app.playlist.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.assrt.response.SubtitleInfo;
import com.mp.videoplayer.R;

import java.util.List;

public class SubtitleAdapter extends RecyclerView.Adapter {
  public List<SubtitleInfo> subtitles = null;
  /**
   * The argument is stored in subtitles; a null argument shows zero rows until the field
   * is assigned.
   */
  public SubtitleAdapter(List<SubtitleInfo> subtitles) {
    this.subtitles = subtitles;
  }

  @Override
  public int getItemCount() {
    if (subtitles != null) {
      return subtitles.size();
    } else {
      return 0;
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    SubtitleViewHolder holder = (SubtitleViewHolder) viewHolder;
    SubtitleInfo info = subtitles.get(position);
    // Both texts are overwritten on every bind, so a recycled row never keeps a previous
    // subtitle's name or language.
    holder.title.setText(info.getFileName());
    holder.language.setText(info.getLanguage());
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.lin_row_subtle, viewGroup, false);
    return new SubtitleViewHolder(view);
  }

  /**
   * Finds the title and language views once per inflated row; the image view is looked up but not
   * kept.
   */
  public static class SubtitleViewHolder extends RecyclerView.ViewHolder {
    public final TextView title;
    public final TextView language;

    public SubtitleViewHolder(View itemView) {
      super(itemView);
      ImageView imageView = itemView.findViewById(R.id.imageView);
      title = itemView.findViewById(R.id.txt_title);
      language = itemView.findViewById(R.id.txt_subtitle);
    }
  }
}
