/*
 * Parses volume XML into the puzzles that GenVolumesManager holds, and answers the store calls
 * that this edition cannot serve. Each download, catalogue or update call posts its failure
 * notification with the GenStoreNotInEditionErrorMessage text. A purchase posts
 * systemProductPurchaseSuccess with cancelled set, so listeners follow their usual notification
 * path. The download queries report idle.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * In-app purchases and the volume XML parser. This edition has no store: nothing is downloaded,
 * the store's calls answer with their failure notifications and a purchase answers unpaid.
 */
public final class GenInAppPurchaseManager {
    private static volatile GenInAppPurchaseManager sharedManager;

    public static GenInAppPurchaseManager getSharedManager() {
        synchronized (GenInAppPurchaseManager.class) {
            if (sharedManager == null) {
                sharedManager = new GenInAppPurchaseManager();
            }
            return sharedManager;
        }
    }

    private GenInAppPurchaseManager() {
    }

    /**
     * Parses a volume XML into the volume's puzzles and info text:
     * {@code <volume><info>text</info><puzzle puzzleId="" name="" variant="" size="" model=""
     * dots="" difficulty=""/>...</volume>}, the info element being optional.
     */
    public static void volumeParser(InputStream stream, final GenVolumesManager.Volume volume)
            throws ParserConfigurationException, SAXException, IOException {
        // Puzzles and info are collected during the parse and handed to the volume only after
        // parse returns, so a SAX or number error leaves the volume unchanged.
        final ArrayList<GenVolumesManager.Puzzle> puzzles = new ArrayList<>();
        final StringBuilder info = new StringBuilder();
        SAXParserFactory.newInstance().newSAXParser().parse(stream, new DefaultHandler() {
            // True between <info> and </info>; text outside info, including whitespace between
            // puzzle elements, is ignored.
            private boolean inInfo = false;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                if (qName.equals("info")) {
                    inInfo = true;
                } else if (qName.equals("puzzle")) {
                    // Integer.parseInt throws NumberFormatException on a missing or non-numeric
                    // size or dots, which ends the whole parse; absent string attributes come
                    // through as null.
                    puzzles.add(new GenVolumesManager.Puzzle(volume, attributes.getValue("puzzleId"),
                            attributes.getValue("name"), attributes.getValue("variant"),
                            Integer.parseInt(attributes.getValue("size")), attributes.getValue("model"),
                            Integer.parseInt(attributes.getValue("dots")), attributes.getValue("difficulty")));
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                if (qName.equals("info")) {
                    inInfo = false;
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                if (inInfo) {
                    // SAX may deliver one text node in several chunks, so each chunk is appended.
                    info.append(ch, start, length);
                }
            }
        });
        Log.i("GenInAppPurchaseManager::volumeParser volume %s: %d puzzles", volume.getVolumeId(), puzzles.size());
        // Trimming drops the indentation around the info text; a volume with no info element gets
        // an empty string.
        volume.setPuzzles(puzzles, info.toString().trim());
    }

    public boolean isDownloadingProducts() {
        // Always false, so no screen waits for a download.
        return false;
    }

    public boolean isDownloadingProductMetadata(String productId) {
        return false;
    }

    /** No store catalogue to refresh in this edition. */
    public void performTimedActions() {
        Log.i("GenInAppPurchaseManager::performTimedActions no store in this edition");
    }

    public void synchronizeCatalog(boolean force) {
        postStoreFailure("systemCatalogUpdateFailure", null);
    }

    public void downloadMissingProduct(String productId, Activity activity) {
        postStoreFailure("systemProductDownloadFailure", productId);
    }

    public void downloadBonusProduct(Activity activity) {
        // The failure names the family's bonus volume id as its product.
        postStoreFailure("systemProductDownloadFailure",
                GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId());
    }

    public void synchronizeProduct(String productId) {
        postStoreFailure("systemProductUpdateFailure", productId);
    }

    public void downloadProductMetadata(String productId) {
        postStoreFailure("systemProductUpdateFailure", productId);
    }

    /** Nothing can be paid in this edition: the purchase answers cancelled. */
    public void purchaseProduct(String productId, Activity activity) {
        HashMap<String, Object> userInfo = new HashMap<>();
        userInfo.put("productId", productId);
        // The flag is stored as the String "true", not as a Boolean.
        userInfo.put("cancelled", "true");
        GenNotificationCenter.getSharedCenter().postNotification("systemProductPurchaseSuccess", this, userInfo);
    }

    /** No payment to process in this edition. */
    public void processProductPayment(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Posts the named failure with the edition's error message; productId is added only when
     * non-null, so the catalogue failure carries just the error.
     */
    private void postStoreFailure(String name, String productId) {
        HashMap<String, Object> userInfo = new HashMap<>();
        if (productId != null) {
            userInfo.put("productId", productId);
        }
        userInfo.put("error", GenericApplication.getAppResources().getString(R.string.GenStoreNotInEditionErrorMessage));
        GenNotificationCenter.getSharedCenter().postNotification(name, this, userInfo);
    }
}
