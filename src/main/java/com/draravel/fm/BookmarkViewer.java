/*
 * Shows the stored bookmarks as a sorted list, opening one on tap and editing it on long press.
 * onCreate builds the FileDBHelper first, because prepareBookmarks reaches the database through
 * the lazily created BookmarkDAO that wraps it, and onDestroy closes that same helper. A tap
 * checks in a ProgressTask whether the path still resolves and offers to delete the bookmark if it
 * does not. Both that deletion and the shared BookmarkDialog's change callback call
 * refreshBookmarks, which rebuilds and re-sorts the whole list from the database instead of
 * patching the adapter.
 */
package com.draravel.fm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.FileParser;
import com.draravel.fm.core.NavigateHelper;
import com.draravel.fm.core.POJOListAdapter;
import com.draravel.fm.core.ProgressTask;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.core.ThemeManager;
import com.draravel.fm.db.BookmarkDAO;
import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.dialog.BookmarkDialog;
import com.draravel.fm.model.Bookmark;
import com.draravel.fm.model.IFileWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookmarkViewer extends BaseActivity
{

    /**
     * One list row built from a Bookmark; rows order by file type first and then by name ignoring
     * case, so rows of the same type group together.
     */
    final class BookmarkItem implements Comparable<BookmarkItem>
    {
        public BookmarkItem(String name, String path, int iconRes)
        {
            super();
            this.name = name;
            this.path = path;
            this.iconRes = iconRes;
        }

        public String name;

        public String path;

        /**
         * This default is always overwritten, since the only constructor assigns iconRes.
         */
        public int iconRes = R.drawable.l_bookmark;

        /**
         * Stays -1 until prepareBookmarks copies the bookmark's file type in; an item left at -1
         * sorts before every non-negative type.
         */
        public int type = -1;

        @Override
        public String toString()
        {
            return name;
        }

        @Override
        public int compareTo(BookmarkItem another)
        {
            // Example: types 1 and 2 give a negative result, so the type-1 row comes first
            // whatever the names; only equal types fall through to the name comparison.
            int result = Integer.valueOf(type).compareTo(another.type);
            if (result == 0)
            {
                // Names equal apart from case compare as 0, and because Collections.sort is stable
                // such rows keep the order the DAO returned them in.
                result = name.toLowerCase().compareTo(another.name.toLowerCase());
            }
            return result;
        }
    }

    final class BookmarkListAdapter extends POJOListAdapter<BookmarkItem>
    {
        public BookmarkListAdapter(Context context, int entryRes)
        {
            super(context, entryRes);
        }

        public BookmarkListAdapter(Context context, int entryRes, List<BookmarkItem> input)
        {
            super(context, entryRes, input);
        }

        /**
         * Caches a row's child views on the row itself so bindView can skip findViewById.
         */
        final class ViewHolder
        {
            TextView nameText;

            ImageView iconView;

            TextView pathText;
        }

        /**
         * Every row must pass through here, because bindView casts getTag to the ViewHolder set
         * below.
         */
        @Override
        protected View newView(ViewGroup parent, int position)
        {
            View entryView = super.newView(parent, position);

            ViewHolder holder = new ViewHolder();
            holder.nameText = (TextView) entryView.findViewById(R.id.name);
            holder.iconView = (ImageView) entryView.findViewById(R.id.icon);
            holder.pathText = (TextView) entryView.findViewById(R.id.path);

            entryView.setTag(holder);
            return entryView;
        }

        @Override
        protected void bindView(View entryView, Context context, BookmarkItem obj)
        {
            ViewHolder holder = (ViewHolder) entryView.getTag();
            holder.nameText.setText(obj.name);
            holder.iconView.setImageResource(obj.iconRes);

            // Only the label uses the display form; item.path keeps the raw path that opening and
            // deleting rely on.
            holder.pathText.setText(FileParser.toDisplayedPath(obj.path));

            // Sizes are applied on every bind, not once when the row is created.
            holder.nameText.setTextSize(ThemeManager.getFontSize(context, ThemeManager.FontSize.FONT_MULTI_LARGE));
            holder.pathText.setTextSize(ThemeManager.getFontSize(context, ThemeManager.FontSize.FONT_MULTI_SMALL));
        }
    }

    private BookmarkListAdapter adapter;

    /**
     * Owned by this activity: created in onCreate, closed in onDestroy, and wrapped by the
     * BookmarkDAO.
     */
    private SQLiteOpenHelper helper;

    /**
     * Built on the first long press and reused afterwards, with only its input replaced.
     */
    private BookmarkDialog bookmarkDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // Applied before super.onCreate and setContentView so the inflated layout picks up the
        // theme.
        ThemeManager.applyActivityTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view);

        // Must exist before prepareBookmarks runs, since getBookmarkDAO wraps whatever helper
        // holds at that moment.
        helper = new FileDBHelper(this);

        List<BookmarkItem> result = prepareBookmarks();

        ListView entryList = (ListView) this.findViewById(R.id.entryList);

        int entryRes = R.layout.file;
        adapter = new BookmarkListAdapter(this, entryRes, result);
        entryList.setAdapter(adapter);

        // When the adapter is empty the ListView hides itself and shows this text instead.
        TextView textView = (TextView) findViewById(R.id.empty);
        textView.setText(getResources().getText(R.string.noBookmark));
        entryList.setEmptyView(textView);

        entryList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                BookmarkItem item = (BookmarkItem) parent.getItemAtPosition(position);

                // Captured as final so the background task and the delete button can both use the
                // tapped row's path.
                final String path = item.path;

                // The existence check runs in the background; a null result means the path no
                // longer resolves and leads to the delete prompt instead of opening.
                new ProgressTask<Void, IFileWrapper>(BookmarkViewer.this)
                {
                    @Override
                    protected void doPostExecute(IFileWrapper result)
                    {
                        if (result != null)
                        {
                            NavigateHelper.openFile(BookmarkViewer.this, result);
                        }
                        else
                        {
                            AlertDialog dialog = new AlertDialog.Builder(BookmarkViewer.this)
                                    .setTitle(R.string.invalideFolder).setMessage(R.string.invalideFolderDesc)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                    {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // Deletes by the same path the tap started from, then
                                            // rebuilds so the row disappears.
                                            getBookmarkDAO().removeBookmark(path);

                                            refreshBookmarks();
                                        }
                                    }).setNegativeButton(R.string.cancel, null).create();
                            dialog.show();
                        }
                    }

                    @Override
                    protected IFileWrapper doInBackground(Void... params)
                    {
                        return FileHelper.getFileExist(BookmarkViewer.this, path);
                    }

                }.execute();
            }
        });
        entryList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                BookmarkItem item = (BookmarkItem) parent.getItemAtPosition(position);
                if (item != null)
                {
                    // The dialog and its change listener are made only once per activity.
                    if (bookmarkDialog == null)
                    {
                        bookmarkDialog = new BookmarkDialog(BookmarkViewer.this, true);
                        bookmarkDialog.setOnBookmarksChangedListener(new BookmarkDialog.OnBookmarksChangedListener()
                        {

                            @Override
                            public void onBookmarksChanged()
                            {
                                refreshBookmarks();
                            }

                        });
                    }

                    // A new Bookmark is built from the row's path and name rather than from the
                    // stored object.
                    bookmarkDialog.setInput(new Bookmark(item.path, item.name));
                    bookmarkDialog.show();
                }

                // Consumed, so the long press does not also open the entry
                return true;
            }
        });
    }

    /**
     * Queries every bookmark, turns each into a row with an icon chosen from its path and its file
     * type, then sorts with BookmarkItem.compareTo. An empty query gives an empty list, which
     * shows the empty view.
     */
    private List<BookmarkItem> prepareBookmarks()
    {
        List<BookmarkItem> result = new ArrayList<BookmarkItem>();
        List<Bookmark> bookmarks = getBookmarkDAO().queryBookmarks();
        for (Bookmark bookmark : bookmarks)
        {
            BookmarkItem item = new BookmarkItem(bookmark.getName(), bookmark.path,
                    PropertiesHelper.getIconResourceId(bookmark.path));
            item.type = bookmark.getFileType();
            result.add(item);
        }
        Collections.sort(result);

        return result;
    }

    private void refreshBookmarks()
    {
        // The adapter's list is replaced wholesale, then the ListView is told to redraw.
        adapter.setInput(prepareBookmarks());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Guards against onDestroy running without onCreate having created the helper.
        if (null != helper)
        {
            helper.close();
        }
    }

    private BookmarkDAO dao;

    /**
     * Creates the DAO on first use and reuses it afterwards; it must first be called after
     * onCreate has set helper, or the DAO would wrap null.
     */
    private BookmarkDAO getBookmarkDAO()
    {
        if (dao == null)
        {
            this.dao = new BookmarkDAO(helper);
        }

        return dao;
    }

}
