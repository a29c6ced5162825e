/*
 * Dialog that lists a series' books. It requests "series" for the id in its arguments and fills
 * the list as the response arrives. Tapping a row opens that book through BookViewerWorker only
 * when pay_flag is 1.
 */
package com.bravano.vvportal.fragment.dialog;

import android.app.*;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.google.gson.JsonElement;

import java.util.ArrayList;

public class BookshelfSeriesFragment extends DialogFragment {

    /**
     * Values are kept in the arguments bundle, so they survive when the system recreates the
     * dialog.
     */
    public static BookshelfSeriesFragment getInstance(int seriesId, int payFlag) {
        BookshelfSeriesFragment fragment = new BookshelfSeriesFragment();
        Bundle args = new Bundle();
        args.putInt("series_id", seriesId);
        args.putInt("pay_flag", payFlag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<Book> books = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        // The request is asynchronous, so the dialog can appear empty and fill in later. Each name
        // is added alongside its book, so the row index "which" matches books. Every recreation
        // sends a new request.
        RequestWorker.get("series", null, response -> {
            for (JsonElement e : RequestWorker.parse(response).getAsJsonArray("data")) {
                Book book = RequestWorker.gson.fromJson(e, Book.class);
                books.add(book);
                adapter.add(book.name);
            }
        }, "seriesId", getArguments().getInt("series_id"));
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.series).setAdapter(adapter, (dialog, which) -> {
            Book book = books.get(which);
            // With any other pay_flag, a tap only closes the dialog.
            if (getArguments().getInt("pay_flag") == 1) {
                BookViewerWorker.getInstance().openBookLoadingAct(getActivity(), book.id, false, book.companyId,
                        book.companyIdentifier, book.identifier, book.type);
            }
        }).create();
    }
}
