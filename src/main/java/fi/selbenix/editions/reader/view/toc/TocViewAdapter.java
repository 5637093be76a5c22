/*
 * Turns articles into table-of-contents rows for an adapter view. setTocArticles swaps in a copy
 * of the list and triggers a redraw. getView reuses or inflates a row binding and hands each label
 * to show, which sets its text and hides it when blank.
 */
package fi.selbenix.editions.reader.view.toc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fi.selbenix.editions.databinding.MaggioTocEntryBinding;
import fi.selbenix.editions.reader.model.Article;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the table of contents: kicker, title, page number, author and description of each
 * article; empty fields are hidden.
 */
public class TocViewAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private List<Article> mArticles = new ArrayList<>();

    public TocViewAdapter(LayoutInflater inflater) {
        mInflater = inflater;
    }

    public void setTocArticles(List<Article> articles) {
        mArticles = new ArrayList<>(articles);
        notifyDataSetChanged();
    }

    @Override public int getCount() {
        return mArticles.size();
    }

    @Override public Article getItem(int position) {
        return mArticles.get(position);
    }

    @Override public long getItemId(int position) {
        // The id is the position, so after the list is replaced the same id refers to a different
        // article.
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        MaggioTocEntryBinding binding = convertView == null
                ? MaggioTocEntryBinding.inflate(mInflater, parent, false)
                : MaggioTocEntryBinding.bind(convertView);
        Article article = getItem(position);
        show(binding.maggioTocEntryKickerLabel, article.getKicker());
        show(binding.maggioTocEntryTitleLabel, article.getTitle());
        // Page indexes start at 0, so an article whose first page is index 4 shows page 5, and
        // this label is never blank.
        show(binding.maggioTocEntryPageNumberLabel, String.valueOf(article.getIndexOfFirstPage() + 1));
        show(binding.maggioTocEntryAuthorLabel, article.getAuthor());
        show(binding.maggioTocEntryDescriptionLabel, article.getShortDescription());
        return binding.getRoot();
    }

    private static void show(TextView view, String text) {
        view.setText(text);
        // Both states are set on every bind because a recycled row may still be GONE from an
        // earlier article.
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
