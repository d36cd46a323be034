// Replacement for a modified version of the materialchips library's ChipsInput, written for this
// project.
package com.pchmn.materialchips;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pchmn.materialchips.model.ChipInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A field of chips followed by a text editor, with a list of suggestions below it. Each chip shows
 * its label, which reports taps to the chips adapter's listener, and a remove mark. Typing filters
 * the suggestions (label or info containing the text) and tapping one adds it as a chip. Adding a
 * chip clears the typed text.
 */
public class ChipsInput extends LinearLayout {
    public interface ChipsListener {
        void onChipAdded(ChipInterface chip, int newSize);

        void onChipRemoved(ChipInterface chip, int newSize);

        void onTextChanged(CharSequence text);

        /** The typed text was cleared because a chip was added. */
        void onResetText();
    }

    /**
     * Holds what happens when a chip's label (not its remove mark) is tapped.
     */
    public static class ChipsAdapter {
        public interface OnChipClickListener {
            /** position is the chip's index in getSelectedChipList(); v is the whole chip. */
            void onChipClick(int position, View v);
        }

        private OnChipClickListener mListener;

        public void setListener(OnChipClickListener listener) {
            mListener = listener;
        }
    }

    private final ArrayList<ChipInterface> mChips = new ArrayList<>();
    private final List<ChipsListener> mListeners = new ArrayList<>();
    private final ChipsAdapter mChipsAdapter = new ChipsAdapter();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final float mDensity;
    private final FlowRow mRow;
    private final EditText mEditText;
    private final RecyclerView mSuggestionView;
    private final SuggestionsAdapter mSuggestions = new SuggestionsAdapter();
    private List<ChipInterface> mFilterableList = new ArrayList<>();

    public ChipsInput(Context context) {
        this(context, null);
    }

    public ChipsInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mDensity = getResources().getDisplayMetrics().density;

        mRow = new FlowRow(context, dp(4));
        addView(mRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mEditText = new AppCompatEditText(context);
        mEditText.setBackground(null);
        mEditText.setPadding(dp(4), dp(8), dp(4), dp(8));
        mEditText.setSingleLine(true);
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mEditText.setMinWidth(dp(96));
        mRow.addView(mEditText, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s);
                // A listener may add a chip, which clears s again and calls back in here.
                for (ChipsListener listener : new ArrayList<>(mListeners)) {
                    listener.onTextChanged(s);
                }
            }
        });

        // Capped at 200dp so that a long list scrolls inside instead of stretching the screen.
        mSuggestionView = new RecyclerView(context) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(dp(200), MeasureSpec.AT_MOST));
            }
        };
        mSuggestionView.setLayoutManager(new LinearLayoutManager(context));
        mSuggestionView.setAdapter(mSuggestions);
        mSuggestionView.setBackgroundColor(Color.parseColor("#FAFAFA"));
        mSuggestionView.setVisibility(GONE);
        addView(mSuggestionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** The editor where addresses are typed; always the same view. */
    public EditText getEditText() {
        return mEditText;
    }

    public EditText getCurrentEditText() {
        return mEditText;
    }

    public ChipsAdapter getChipsAdapter() {
        return mChipsAdapter;
    }

    public void addChipsListener(ChipsListener listener) {
        mListeners.add(listener);
    }

    /** The chips in the order they were added; the live list, an ArrayList. */
    public List<? extends ChipInterface> getSelectedChipList() {
        return mChips;
    }

    /**
     * Adds a chip before the editor, clears the typed text and hides the suggestions.
     */
    public void addChip(ChipInterface chip) {
        mChips.add(chip);
        mRow.addView(createChipView(chip), mRow.getChildCount() - 1);
        if (mEditText.getText() != null && mEditText.getText().length() > 0) {
            mEditText.getText().clear();
            for (ChipsListener listener : new ArrayList<>(mListeners)) {
                listener.onResetText();
            }
        }
        mSuggestionView.setVisibility(GONE);
        for (ChipsListener listener : new ArrayList<>(mListeners)) {
            listener.onChipAdded(chip, mChips.size());
        }
    }

    private void removeChip(ChipInterface chip, View chipView) {
        mChips.remove(indexOf(chip));
        mRow.removeView(chipView);
        for (ChipsListener listener : new ArrayList<>(mListeners)) {
            listener.onChipRemoved(chip, mChips.size());
        }
    }

    /** By identity: two chips may carry the same address. */
    private int indexOf(ChipInterface chip) {
        for (int i = 0; i < mChips.size(); i++) {
            if (mChips.get(i) == chip) return i;
        }
        return -1;
    }

    /**
     * Sets the items that suggestions are picked from. May be called from any thread; the list is
     * copied and taken over on the main thread.
     */
    public void setFilterableList(List<? extends ChipInterface> list) {
        final List<ChipInterface> copy = new ArrayList<>(list);
        mMainHandler.post(() -> {
            mFilterableList = copy;
            if (mSuggestionView.getVisibility() == VISIBLE) filter(mEditText.getText());
        });
    }

    /** Shows or hides the suggestion list. */
    public void setVisibilityList(int visibility) {
        mSuggestionView.setVisibility(visibility);
    }

    /**
     * Shows the items whose label or info contains the typed text, ignoring case. Empty text or no
     * match hides the list.
     */
    private void filter(CharSequence text) {
        String query = text == null ? "" : text.toString().trim().toLowerCase(Locale.ROOT);
        List<ChipInterface> shown = new ArrayList<>();
        if (!query.isEmpty()) {
            for (ChipInterface item : mFilterableList) {
                if (contains(item.getLabel(), query) || contains(item.getInfo(), query)) {
                    shown.add(item);
                }
            }
        }
        mSuggestions.setItems(shown);
        mSuggestionView.setVisibility(shown.isEmpty() ? GONE : VISIBLE);
    }

    private static boolean contains(String value, String query) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(query);
    }

    private View createChipView(ChipInterface chip) {
        LinearLayout chipView = new LinearLayout(getContext());
        chipView.setOrientation(HORIZONTAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#E0E0E0"));
        background.setCornerRadius(dp(16));
        chipView.setBackground(background);

        TextView label = new TextView(getContext());
        label.setText(chip.getLabel());
        label.setTextColor(Color.parseColor("#212121"));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setPadding(dp(12), dp(6), dp(4), dp(6));
        chipView.addView(label);

        TextView remove = new TextView(getContext());
        remove.setText("\u00D7");
        remove.setTextColor(Color.parseColor("#616161"));
        remove.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        remove.setPadding(dp(4), dp(4), dp(10), dp(4));
        remove.setContentDescription("Remove " + chip.getLabel());
        remove.setOnClickListener(v -> removeChip(chip, chipView));
        chipView.addView(remove);

        label.setOnClickListener(v -> {
            if (mChipsAdapter.mListener != null) mChipsAdapter.mListener.onChipClick(indexOf(chip), chipView);
        });
        return chipView;
    }

    private int dp(int value) {
        return (int) (value * mDensity + 0.5f);
    }

    private class SuggestionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<ChipInterface> mItems = new ArrayList<>();

        void setItems(List<ChipInterface> items) {
            mItems = items;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView item = new TextView(parent.getContext());
            item.setTextColor(Color.parseColor("#212121"));
            item.setPadding(dp(16), dp(10), dp(16), dp(10));
            item.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(item) {
            };
            item.setOnClickListener(v -> {
                int position = holder.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) addChip(mItems.get(position));
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ChipInterface chip = mItems.get(position);
            String info = chip.getInfo();
            ((TextView) holder.itemView).setText(TextUtils.isEmpty(info) ? chip.getLabel() : chip.getLabel() + "\n" + info);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    /**
     * Lays its children out in lines, wrapping when a line is full. The last child (the editor)
     * fills what is left of its line, or starts a new line when less than its minimum width is
     * left. Children are centred vertically in their line.
     */
    private static class FlowRow extends ViewGroup {
        private final int mGap;
        private int[] mLefts = new int[0];
        private int[] mLines = new int[0];
        private final List<Integer> mLineTops = new ArrayList<>();
        private final List<Integer> mLineHeights = new ArrayList<>();

        FlowRow(Context context, int gap) {
            super(context);
            mGap = gap;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int count = getChildCount();
            int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            mLefts = new int[count];
            mLines = new int[count];
            mLineTops.clear();
            mLineHeights.clear();
            int x = 0;
            int top = 0;
            int lineHeight = 0;
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                if (i == count - 1) {
                    if (x > 0 && width - x < child.getMinimumWidth()) {
                        mLineTops.add(top);
                        mLineHeights.add(lineHeight);
                        top += lineHeight + mGap;
                        x = 0;
                        lineHeight = 0;
                    }
                    child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - x), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                } else {
                    child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    if (x > 0 && x + child.getMeasuredWidth() > width) {
                        mLineTops.add(top);
                        mLineHeights.add(lineHeight);
                        top += lineHeight + mGap;
                        x = 0;
                        lineHeight = 0;
                    }
                }
                mLefts[i] = x;
                mLines[i] = mLineTops.size();
                x += child.getMeasuredWidth() + mGap;
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            }
            mLineTops.add(top);
            mLineHeights.add(lineHeight);
            int height = top + lineHeight + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount() && i < mLefts.length; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                int line = mLines[i];
                int left = getPaddingLeft() + mLefts[i];
                int top = getPaddingTop() + mLineTops.get(line) + (mLineHeights.get(line) - child.getMeasuredHeight()) / 2;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }
    }
}
