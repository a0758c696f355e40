package com.valvodex.generic;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Local volumes manager singleton class.
 */
public final class GenLocalVolumesManager {
    /** The shared instance of the manager. */
    private static volatile GenLocalVolumesManager sharedManager;
    /**
     * Local volume info class.
     */
    public class GenLocalVolumesInfo extends DefaultHandler {
        /** The class for holding volume info. */
        public class VolumeInfo {
            /** Volume ID. */
            public String volumeId;
            /** The number of puzzles. */
            public Integer puzzlesCount;
            /** The asset path to thumbnail image. */
            public String thumbnail;
            /** The path to Volume XML. */
            public String volumeXml;
            /** The flag indicates that volume is tablet only. */
            public boolean iPadOnly;
            /** The date of last update. */
            public Date lastModifiedDate;
        }

        /** The dictionary of volumes info, where key is a volume ID and value is a volume info. */
        HashMap<String, VolumeInfo> volumesInfo;

        /**
         * Called when starts parsing the local volumes XML file.
         */
        @Override
        public void startDocument() throws SAXException {
            // Each parse starts a new map, so only volumes from the latest run remain.
            // getVolumesIDs() and getVolumeInfo() need a parse to have started.
            super.startDocument();
            volumesInfo = new HashMap<>();
        }

        /**
         * Called when the parser throws a parse event with an element.
         * Creates an instance of VolumeInfo for each volume element.
         * @param uri
         * @param localName
         * @param qName the element name
         * @param attributes
         * @throws SAXException
         */
        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            // Only volume elements are read. The name match on qName ignores case.
            if (qName.equalsIgnoreCase("volume")) {
                VolumeInfo volInfo = new VolumeInfo();
                volInfo.volumeId = attributes.getValue("volumeId");
                // puzzlesCount is required. A missing or non-numeric value throws, aborting the
                // whole parse, and load() then returns early.
                volInfo.puzzlesCount = Integer.parseInt(attributes
                        .getValue("puzzlesCount"));
                volInfo.thumbnail = attributes.getValue("thumbnail");
                volInfo.volumeXml = attributes.getValue("volumeXml");
                String iPadOnlyStr = attributes.getValue("iPadOnly");
                // A missing attribute gives false. parseBoolean is true only for "true", in any
                // case.
                volInfo.iPadOnly = iPadOnlyStr != null
                        && Boolean.parseBoolean(iPadOnlyStr);

                String lastModifiedStr = attributes
                        .getValue("lastModifiedDate");
                if (lastModifiedStr != null) {
                    try {
                        SimpleDateFormat format = new SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                        // The Z in the pattern is matched as literal text, so the zone is set here
                        // for the time to be read as GMT.
                        format.setTimeZone(TimeZone.getTimeZone("GMT"));
                        volInfo.lastModifiedDate = format.parse(lastModifiedStr);
                    } catch (Exception e) {
                        // A bad date leaves lastModifiedDate null, which disables the newer-date
                        // check in load().
                        Log.w("Local volumes failed to parse lastModifiedDate. Error: %s",
                                e.getMessage());
                    }
                }

                // If a volumeId appears twice, the later element replaces the earlier one.
                volumesInfo.put(volInfo.volumeId, volInfo);
            }
        }
        /**
         * Called when the parser throws a parse event with a closing element.
         * @throws SAXException
         */
        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            super.endElement(uri, localName, qName);
        }

        /**
         * Called when the parser sends text inside an element.
         * @param ch
         * @param start
         * @param length
         * @throws SAXException
         */
        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            super.characters(ch, start, length);
        }

        public Set<String> getVolumesIDs() {
            return volumesInfo.keySet();
        }

        public VolumeInfo getVolumeInfo(String volumeId) {
            return volumesInfo.get(volumeId);
        }

    }
    /** Information about local volumes. */
    private GenLocalVolumesInfo localVolumesInfo = null;
    /** This array contains volumes IDs which should be parsed.*/
    private ArrayList<String> volumesToParse = null;

    /**
     * Return the shared instance of the manager.
     * @return shared manager instance
     */
    public static GenLocalVolumesManager getSharedManager() {
        // The check and init() both run under the class lock, so no caller gets the instance
        // before init() finishes.
        synchronized (GenLocalVolumesManager.class) {
            if (sharedManager == null) {
                sharedManager = new GenLocalVolumesManager();
                sharedManager.init();
            }
            return sharedManager;
        }
    }

    /**
     * Initialize manager
     */
    private void init() {
        Log.i("GenLocalVolumesManager::init BEGIN");
        localVolumesInfo = new GenLocalVolumesInfo();
        volumesToParse = new ArrayList<>();
        Log.i("GenLocalVolumesManager::init END");
    }

    private GenLocalVolumesManager() {
    }

    /**
     * Loads local volumes and collects the ones which should be parsed
     */
    public void load() throws ParserConfigurationException, IOException,
			SAXException, XPathExpressionException {
        Context ctx = GenericApplication.getAppContext();
        AssetManager assetManager = ctx.getAssets();
        Log.i("GenLocalVolumesManager::load");
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Any failure to open or parse local_volumes.xml is swallowed. load() then returns with
        // volumesToParse unchanged.
        try {
            factory.newSAXParser().parse(
                    assetManager.open("volumes/local/local_volumes.xml"),
                    localVolumesInfo);
        } catch (Exception e) {
            return;
        }
        Log.i("GenLocalVolumesManager::load found %d volumes", localVolumesInfo
                .getVolumesIDs().size());
        Resources resources = GenericApplication.getAppContext().getResources();
        String packageName = GenericApplication.getAppContext()
                .getPackageName();

        // Cleared so calling load() again does not queue a volume twice.
        volumesToParse.clear();

        for (String volumeId : localVolumesInfo.getVolumesIDs()) {
            GenLocalVolumesInfo.VolumeInfo volInfo = localVolumesInfo.getVolumeInfo(volumeId);

            Log.i("find volume %s", volumeId);

            // A volume should be parsed if it's missing, has no puzzles or
            // is older than the date in local_volumes.xml.
            GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
            Log.i("got volume %s", volume == null ? "null" : volume.getVolumeId());
            // A volume counts as missing if it is not stored, has zero puzzles, or its first
            // puzzle is null.
            boolean shouldParseVolume = volume == null
                    || volume.getPuzzlesCount() == 0 || volume.getPuzzleAtIndex(0) == null;
            // A volume that exists is also reparsed when the XML date is later than its stored
            // date. Without a date, only the checks above apply.
            if (volume != null && volInfo.lastModifiedDate != null
                    && volInfo.lastModifiedDate.after(volume.getDate())) {
                shouldParseVolume = true;
            }
            if (shouldParseVolume) {
                if (volume == null) {
                    volume = GenVolumesManager.getSharedManager().newVolume(volumeId);
                }
                Log.i("GenLocalVolumesManager::load volume %s should be parsed",
                        volume.getVolumeId());
                // Set some volume data from local_volumes.xml

                int id = resources.getIdentifier(volumeId, "string", packageName);
                String name = resources.getString(id);
                // Puts the parts on two lines, e.g. "Classic - Easy" becomes "Classic\nEasy".
                name = name.replace(" - ", "\n");
                volume.setName(name);

                volume.setInfoPuzzlesCount(volInfo.puzzlesCount);

                volume.setTabletOnly(volInfo.iPadOnly);

                // One bitmap serves both thumbnail sizes. A missing thumbnail asset throws
                // IOException out of load().
                InputStream thumbnailStream = assetManager.open(volInfo.thumbnail);
                Bitmap image = BitmapFactory.decodeStream(thumbnailStream);
                thumbnailStream.close();
                volume.setSmallThumbnail(image);
                volume.setLargeThumbnail(image);

                // This volume is parsed synchronously and made current, so it is ready once load()
                // returns. All others are queued.
                if (volumeId.equalsIgnoreCase("com.valvodex.sudoku.vol.1")) {
                    // This volume is parsed right away and becomes the current one.
                    try {
                        String volumeXml = volInfo.volumeXml;
                        InputStream volumeXmlStream = GenericApplication.getAppContext().getAssets().open(volumeXml);
                        GenInAppPurchaseManager.volumeParser(volumeXmlStream, volume);
                        volume.setIsPurchased(true);
                        volume.setDate(volInfo.lastModifiedDate != null ? volInfo.lastModifiedDate : new Date());
                        GenVolumesManager.getSharedManager().getFamily().updateVolume(volume);
                        GenVolumesManager.getSharedManager().setCurrentVolumeId(volumeId);
                        Log.i("GenLocalVolumesManager::load volume %s updated",
                                volume.getVolumeId());
                    } catch (Exception e) {
                        Log.i("GenLocalVolumesManager::load exception while parsing volume %s",
                                volume.getVolumeId());
                        e.printStackTrace();
                        // On failure this volume is neither stored nor queued, and the loop moves
                        // on.
                        continue;
                    }
                } else {
                    // The volume is stored with name, count and thumbnail before its XML is parsed
                    // in the background.
                    GenVolumesManager.getSharedManager().getFamily().updateVolume(volume);
                    volumesToParse.add(volumeId);
                }
            }
        }
        Log.i("GenLocalVolumesManager::load completed. %d volumes to parse",
                volumesToParse.size());
    }

    /**
     * Returns true if there is at least one local volume to parse.
     * @return true if parsing is needed
     */
    public boolean isParsingNeeded() {
        // Locked because parseNextVolume() removes entries from a background thread.
        synchronized (volumesToParse) {
            return volumesToParse.size() != 0;
        }
    }

    /**
     * Returns true if the volume is local and hasn't been parsed yet.
     * @param volumeID the volume identifier to check if it's parsing
     * @return true if the volume is local and hasn't been parsed yet
     */
    public boolean isVolumeParsing(String volumeID) {
        synchronized (volumesToParse) {
            return volumesToParse.contains(volumeID);
        }
    }

    /**
     * Call this to launch background parse of local volumes.
     */
    public void parseVolumes() {
        // Volumes are parsed one at a time. Each background task starts the next one when it
        // finishes.
        parseNextVolume();
    }

    /**
     * Private method.
     * The method used to parse local volumes consequentially.
     */
    private void parseNextVolume() {
        String volumeToParseId = null;
        // The head is taken and removed under the lock. isVolumeParsing() turns false when a
        // volume's task starts, not when it ends.
        synchronized (volumesToParse) {
            if (volumesToParse.size() > 0) {
                volumeToParseId = volumesToParse.get(0);
                volumesToParse.remove(0);
            } else {
                Log.i("GenLocalVolumesManager::parseNextVolume all volumes parsed");
                return;
            }
        }
        Log.i("GenLocalVolumesManager::parseNextVolume volume %s to parse",
                volumeToParseId);

        if (volumeToParseId != null) {
            new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... params) {
                    GenLocalVolumesInfo.VolumeInfo volInfo = null;
                    try {

                        volInfo = localVolumesInfo.getVolumeInfo(params[0]);

                        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volInfo.volumeId);
                        Log.i("GenLocalVolumesManager::parseNextVolume start parsing volume %s",
                                volume == null ? "null" : volume.getVolumeId());
                        if (volume == null)
                            return null;

                        String volumeXml = volInfo.volumeXml;
                        InputStream volumeXmlStream = GenericApplication.getAppContext().getAssets().open(volumeXml);

                        GenInAppPurchaseManager.volumeParser(volumeXmlStream, volume);
                        volume.setIsPurchased(true);
                        volume.setDate(volInfo.lastModifiedDate != null ? volInfo.lastModifiedDate : new Date());
                        GenVolumesManager.getSharedManager().getFamily().updateVolume(volume);

                        // productId lets observers match the notification to the volume. item is
                        // always empty here.
                        HashMap userInfo = new HashMap<>();
                        userInfo.put("productId", volInfo.volumeId);
                        userInfo.put("item", "");
                        GenNotificationCenter.getSharedCenter().postNotification(
                                "localVolumeUpdateSuccess", this, userInfo);

                        Log.i("GenLocalVolumesManager::parseNextVolume volume %s updated",
                                volume.getVolumeId());
                    } catch (Exception e) {
                        Log.i("GenLocalVolumesManager::parseNextVolume exception %s while parsing volume %s",
                                e, volInfo != null ? volInfo.volumeId : "null");
                        e.printStackTrace();
                    }

                    // Also reached after an exception, so one failed volume does not stop the rest
                    // of the queue.
                    parseNextVolume();
                    return null;
                }
            }.execute(volumeToParseId);

        }
    }

}
