package com.solvonix.sabconnect.nzbdroneviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solvonix.sabconnect.nzbdroneapi.Tag;
import com.tokenautocomplete.TokenCompleteTextView;

// Text field that turns typed or picked Sonarr tag labels into tag tokens
public class TagsCompletionView extends TokenCompleteTextView<Tag> {

    public TagsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Tag tag) {
        float density = getResources().getDisplayMetrics().density;
        TextView token = new TextView(getContext());
        token.setText(tag.getLabel());
        token.setTextColor(Color.WHITE);
        token.setTextSize(14);
        token.setPadding((int) (8 * density), (int) (2 * density), (int) (8 * density), (int) (2 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF35A4DA);
        background.setCornerRadius(12 * density);
        token.setBackgroundDrawable(background);
        return token;
    }

    // A typed label: the known tag with that label, else a new tag (the server gives it an id once added)
    @Override
    protected Tag defaultObject(String completionText) {
        ListAdapter adapter = getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Tag known = (Tag) adapter.getItem(i);
            if (completionText.equals(known.getLabel()))
                return known;
        }
        Tag tag = new Tag();
        tag.setLabel(completionText);
        return tag;
    }
}
