/*
 * List fragment whose content comes from its arguments: either a SQL query, with rows read from a
 * "name" column, or a string list. An optional title is shown above the list. Items are rendered
 * as HTML. A tap passes the row id and position to the host activity's OnItemSelectedListener and
 * then pops the back stack, closing the list.
 */
package com.lanrevo.vorsorgemedizin;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class SimpleListFragment extends ListFragment {
    private OnItemSelectedListener listener;

    public interface OnItemSelectedListener {
        /**
         * rowId is the adapter's item id. In query mode that comes from the cursor's _id column;
         * in list mode ArrayAdapter returns the position.
         */
        void onListItemSelected(int rowId, int position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simple_list, container, false);
        TextView title = view.findViewById(R.id.list_title);
        Bundle args = getArguments();

        // Arguments are mandatory. A "title" entry is optional and hides the title view when
        // absent.
        if (args == null) {
                throw new RuntimeException("SimpleListFragment: no arguments supplied");
        } else if (args.get("title") != null) {
            title.setText((String) args.get("title"));
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }

        // "query" takes precedence over "list"; if both are missing, an exception is thrown below.
        if (args.get("query") != null) {
            String query = (String) args.get("query");

            Cursor cursor = AppUtils.queryFirstRow(query, null);

            // CursorAdapter requires the cursor to contain an _id column, so the query must select
            // one along with "name".
            class SimpleListCursorAdapter extends CursorAdapter {
                private LayoutInflater inflater;
                private TextView textView;

                public SimpleListCursorAdapter(Context context, Cursor cursor) {
                    super(context, cursor, 0);
                    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }

                @Override
                public View newView(Context context, Cursor cursor, ViewGroup parent) {
                    return this.inflater.inflate(R.layout.simple_list_row, parent, false);
                }

                @Override
                public void bindView(View view, Context context, Cursor cursor) {
                    textView = view.findViewById(R.id.simple_list_item_text);
                    textView.setTextColor(Color.DKGRAY);
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    // Names are treated as HTML, so markup in the stored text is rendered rather
                    // than shown literally.
                    textView.setText(Html.fromHtml(name));
                }
            }

            setListAdapter(new SimpleListCursorAdapter(new ApplicationContextProvider().getAppContext(), cursor));
        } else if (args.getStringArrayList("list") != null) {
            setListAdapter(new ArrayAdapter<String>(
                getContext(), R.layout.simple_list_row, args.getStringArrayList("list").toArray(new String[0])
            ) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        // inflater here is the one passed to onCreateView, captured by the
                        // anonymous adapter.
                        convertView = inflater.inflate(R.layout.simple_list_row, null);
                    }

                    TextView textView = convertView.findViewById(R.id.simple_list_item_text);
                    textView.setText(Html.fromHtml(getItem(position)));

                    return convertView;
                }
            });
        } else {
            throw new RuntimeException("SimpleListFragment: list is empty");
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnItemSelectedListener) context;
        } catch (ClassCastException e) {
            // Fails as soon as the fragment is attached, so onListItemClick can use listener
            // without a null check.
            throw new ClassCastException(context.toString() + " must implement OnListItemSelectedListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View v = getView();
        if (v != null) {
            v.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public void onDestroyView() {
        // Runs before super so the list view and its adapter's cursor are still reachable when the
        // cursor is closed.
        AppUtils.closeAdapterCursor(getListView());
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        listener.onListItemSelected((int) id, position);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Popping the back stack removes this list once a choice has been reported.
            activity.getSupportFragmentManager().popBackStack();
        }
    }
}
