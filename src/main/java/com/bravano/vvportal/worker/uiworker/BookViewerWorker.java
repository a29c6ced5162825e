/*
 * Holds one shared instance whose openBookLoadingAct starts ViewerActivity from the given
 * activity, passing the item id, pay-check flag, company id and identifiers, and book type as
 * intent extras.
 */
package com.bravano.vvportal.worker.uiworker;

import android.app.Activity;
import android.content.Intent;

import viewer.ViewerActivity;

public class BookViewerWorker {
    private static final BookViewerWorker instance = new BookViewerWorker();

    public static BookViewerWorker getInstance() {
        return instance;
    }

    public void openBookLoadingAct(Activity activity, int itemId, boolean checkPay, int companyId, String companyIdentifier, String itemIdentifier, int bookType) {
        activity.startActivity(new Intent(activity, ViewerActivity.class).putExtra("item_id", itemId).putExtra("check_pay", checkPay)
                .putExtra("company_id", companyId).putExtra("company_identifier", companyIdentifier)
                .putExtra("item_identifier", itemIdentifier).putExtra("book_type", bookType));
    }
}
