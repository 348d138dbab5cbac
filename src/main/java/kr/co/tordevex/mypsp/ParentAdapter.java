/*
 * Base RecyclerView adapter over a caller-supplied list, with an optional header row at position 0
 * that shifts every content index by one. When m_is_header is set, contentSize counts the header,
 * and contentItem and remove subtract one from the adapter position before touching the list.
 * createContentView builds a centered text header for that row and inflates the given layout for
 * the rest. It also holds a dialog to close and a placeholder view for null convert views, and
 * closeDialog clears both.
 */
package kr.co.tordevex.mypsp;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kr.co.tordevex.mypsp.utilsmy.Utils;

abstract public class ParentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final int TYPE_HEADER = 0;
    protected final int TYPE_ITEM = 1;

    protected String m_sz_message = "";

    protected boolean m_is_header;

    protected DialogInterface m_dialogInterface = null;
    protected List<Object> m_listHeader = null;
    protected View m_view_default = null;

    public <T> ParentAdapter(T listHeader)
    {
        // The generic parameter is cast unchecked, so passing anything other than a List fails
        // with ClassCastException; only the reference is kept, so later changes the caller makes
        // to the list show in the adapter.
        m_listHeader = (List<Object>) listHeader;

        // Placeholder returned by getContentView for a null convert view, built on whatever
        // activity AppApplication holds as current when the adapter is constructed.
        m_view_default = new View(AppApplication.getCurrentActivity());
        m_view_default.setTag(null);
    }

    public <T> void setListHeader(T listHeader)
    {
        m_listHeader = (List<Object>) listHeader;
    }

    public <T> void clearDataHeader(T listHeader) {
        if (listHeader != null) {
            List<Object> listData = (List<Object>) listHeader;
            listData.clear();
            m_listHeader = listData;
            notifyDataSetChanged();
        }
    }

    public void remove(int position) {
        try {
            if (m_listHeader != null) {
                // With a header, adapter position 1 is list index 0; an index outside the list,
                // such as position 0 with a header, is swallowed and the view still refreshes.
                if (m_is_header) m_listHeader.remove(position - 1);
                else m_listHeader.remove(position);
            }
        }
        catch (IndexOutOfBoundsException e) {}
        notifyDataSetChanged();
    }

    public int contentSize() {
        if (m_listHeader != null) {
            // The extra one is the header row, so a list of 3 items gives 4.
            if (m_is_header) return m_listHeader.size() + 1;
            return m_listHeader.size();
        }
        return 0;
    }

    public Object contentItem(int position) {
        try {
            if (m_listHeader != null) {
                // Uses the same one-row shift as remove; an out-of-range position returns null
                // instead of throwing.
                if (m_is_header) return m_listHeader.get(position - 1);
                return m_listHeader.get(position);
            }
        }
        catch (IndexOutOfBoundsException e) {}
        return null;
    }

    public View createContentView(ViewGroup parent, int viewType, int resource)
    {
        View view = null;
        try {
            // getItemViewType types position 0 as TYPE_HEADER even without the header flag, so
            // this check on m_is_header makes that row get the item layout instead; any error
            // during creation returns null.
            if (viewType == TYPE_HEADER && m_is_header) {
                view = createHeaderView(parent.getContext());
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
            }
        } catch (AssertionError | Exception e) {
        }
        return view;
    }

    public View createContentViewNoHeader(ViewGroup parent, int resource) {
        View view = null;
        try {
            view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        } catch (AssertionError | Exception e) {
        }
        return view;
    }

    public View getContentView(View convertView) {
        if (convertView == null)  {
            return m_view_default;
        }
        return convertView;
    }

    public void setDialogInterface(DialogInterface dialogInterface) {
        m_dialogInterface = dialogInterface;
    }

    public void closeDialog() {
        if (m_dialogInterface != null) {
            m_dialogInterface.dismiss();
            m_dialogInterface = null;
        }
        // The placeholder view is dropped too, so after this call getContentView returns null for
        // a null convert view.
        m_view_default = null;
    }

    protected void createAdapter(ParentAdapter parentAdapter)
    {
        AppApplication.setCurrentAdapter(parentAdapter);
    }

    public void rxHandleMessage(Message m) {
    }

    public void setHeader(boolean is_header) {
        this.m_is_header = is_header;
    }

    public void setHeaderMessage(String sz_message) {
        this.m_sz_message = sz_message;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return TYPE_HEADER;
        return TYPE_ITEM;
    }

    protected View createHeaderView(Context context) {
        TextView title = new TextView(context);
        LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int padding = Utils.getDpToPixel(3);
        layout_params.setMargins(padding, padding, padding, padding);
        title.setId(R.id.tv_head_message);
        title.setLayoutParams(layout_params);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        title.setTextColor(Color.parseColor("#ff808080"));
        title.setText(R.string.str_more_50);
        return title;
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_head_message;
        public HeaderViewHolder(View view) {
            super(view);
            tv_head_message =  view.findViewById(R.id.tv_head_message);
        }
    }
}
