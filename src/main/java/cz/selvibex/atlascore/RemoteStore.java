/*
 * Resolves and loads the media for one atlas item: picture and sound URLs come from two static XML
 * strings, and the results are written back into the matching DataStore item. downloadItem stores
 * the context, builds the XML URLs for the chosen category when no image XML is cached yet, and
 * hands them to a DataDownloader with the caller's listener. getImagesUrl and getSoundsUrl read
 * xmlImages and xmlSounds, which this class never assigns. getSoundsUrl also needs the context
 * stored by downloadItem. saveToItem appends a fetched bitmap to the item chosen by atlasNum.
 */
package cz.selvibex.atlascore;

import android.content.Context;
import android.graphics.Bitmap;

import cz.selvibex.atlascore.data.ItemAmpDTO;
import cz.selvibex.atlascore.data.ItemBirdDTO;
import cz.selvibex.atlascore.data.ItemFishDTO;
import cz.selvibex.atlascore.data.ItemMammalDTO;
import cz.selvibex.atlascore.data.ItemMp3DTO;
import cz.selvibex.atlascore.listeners.OnDownloadCompleted;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RemoteStore {

    /**
     * Read once per instance from the system property "atlas.baseUrl", falling back to the
     * built-in default. Every path below is appended straight onto it, so any override must end
     * with a slash.
     */
    private String BASE_URL = System.getProperty("atlas.baseUrl", "https://www.atlas-files.example/");
    /**
     * Each category prefix is joined with IMG_URL or SND_URL, so the bird image XML becomes
     * BASE_URL + "ptaci/birds_jpg.xml".
     */
    private String BIRDS_URL = "ptaci/birds_";
    private String AMPHIBIANS_URL = "obojzivelnici/amphibians_";
    private String FISHES_URL = "ryby/fishes_";
    private String MAMMALS_URL = "savci/mammals_";
    private String IMG_URL = "jpg.xml";
    private String SND_URL = "mp3.xml";

    private Context context;

    /**
     * These are static, so one downloaded pair of XML documents is shared by every instance.
     * downloadItem treats a null xmlImages as "XML not loaded yet".
     */
    public static String xmlImages;
    public static String xmlSounds;

    /**
     * Selects the category for every URL, XML element name and DataStore lookup in this class.
     */
    private AtlasNum atlasNum;

    public RemoteStore(AtlasNum atlasNum) {
        this.atlasNum = atlasNum;
    }

    /**
     * The context is kept for getSoundsUrl, which reads its resources.
     */
    public void downloadItem(Context context, int itemId, OnDownloadCompleted delegate) {

        // Replaced on each call, so getSoundsUrl uses the context from the latest downloadItem
        // call on this instance.
        this.context = context;
        DataDownloaderParams downloaderParams = new DataDownloaderParams();

        downloaderParams.itemId = itemId;

        // The XML URLs are filled only while the image XML is missing. Once it is cached, only
        // itemId is set on the params.
        if (xmlImages == null) {
            downloaderParams.hasDownloadXML = true;
            switch (atlasNum) {
                case BIRDS:
                    downloaderParams.urlImageXML = BASE_URL + BIRDS_URL + IMG_URL;
                    downloaderParams.urlSoundXML = BASE_URL + BIRDS_URL + SND_URL;
                    break;

                case AMPHIBIANS:
                    downloaderParams.urlImageXML = BASE_URL + AMPHIBIANS_URL + IMG_URL;
                    downloaderParams.urlSoundXML = BASE_URL + AMPHIBIANS_URL + SND_URL;
                    break;

                // Fishes get only an image XML URL, so urlSoundXML stays unset for this category.
                case FISHES:
                    downloaderParams.urlImageXML = BASE_URL + FISHES_URL + IMG_URL;
                    break;

                case MAMMALS:
                    downloaderParams.urlImageXML = BASE_URL + MAMMALS_URL + IMG_URL;
                    downloaderParams.urlSoundXML = BASE_URL + MAMMALS_URL + SND_URL;
                    break;
            }
        }

        // The downloader gets this instance, and the delegate is attached before execute starts
        // it.
        DataDownloader dd = new DataDownloader(context, this);
        dd.delegate = delegate;
        dd.execute(downloaderParams);
    }

    /**
     * The first entry is always the main picture, e.g. BASE_URL + "ptaci/images/42.jpg" for bird
     * 42. It is followed by one URL per "image" child of the matching XML element.
     */
    public List<String> getImagesUrl(int itemId) {

        List<String> results = new ArrayList<>();
        results.add(getBaseUrlForFiles() + "images/" + itemId + ".jpg");

        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            try {
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // feature not supported by this parser
            }
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xmlImages));
            Document doc = dBuilder.parse(is);

            doc.getDocumentElement().normalize();

            XPath xPath = XPathFactory.newInstance().newXPath();

            //XPath query for the element with the given id
            String expression = "//" + getElementName() + "[@id=\"" + itemId + "\"]";
            NodeList node = (NodeList) xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);

            // Only the first matching element is read. With no match the list holds just the main
            // picture.
            if (node.getLength() > 0) {
                Element element = (Element) node.item(0);
                NodeList images = element.getElementsByTagName("image");

                for (int i = 0; i < images.getLength(); i++) {
                    Element imageElement = (Element) images.item(i);

                    results.add(getBaseUrlForFiles() + "images/" + imageElement.getAttribute("src"));
                }
            }
        } catch (Exception ex) {
            // Any parsing failure, including a null xmlImages, is only printed, and the caller
            // still gets the main picture URL.
            ex.printStackTrace();
        }

        return results;
    }

    /**
     * Builds the sound list for the item and stores it in the DataStore item instead of returning
     * it. A HEAD request first checks whether the main recording, e.g. "ptaci/42.mp3", exists.
     */
    public void getSoundsUrl(int itemId) {

        List<ItemMp3DTO> results = new ArrayList<>();
        ItemMp3DTO result;

        String mainFile = getBaseUrlForFiles() + itemId + ".mp3";
        boolean exists = false;
        HttpURLConnection con = null;

        try {
            // setFollowRedirects is static, so it changes redirect handling for every
            // HttpURLConnection created afterwards in the process, not just this one.
            HttpURLConnection.setFollowRedirects(false);
            con = (HttpURLConnection) new URL(mainFile).openConnection();
            con.setRequestMethod("HEAD");
            int resCode = con.getResponseCode();
            InputStream inputStream = con.getInputStream();
            int total = con.getContentLength();

            // A content length of 0 or -1 (unknown), or any exception, counts as "no main
            // recording".
            if (total > 0)
                exists = true;

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (con != null)
                con.disconnect();
        }

        // Without the main recording the sound XML is not parsed at all, and an empty list is
        // still written to the item.
        if (exists) {
            result = new ItemMp3DTO();
            result.Source = mainFile;
            // The key "*" marks a caption that applies to every language.
            result.Texts.put("*", context.getResources().getString(R.string.recordWithCzechComment));
            results.add(result);

            try {

                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                try {
                    dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // feature not supported by this parser
                }
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(xmlSounds));
                Document doc = dBuilder.parse(is);

                doc.getDocumentElement().normalize();

                XPath xPath = XPathFactory.newInstance().newXPath();

                //XPath query for the element with the given id
                String expression = "//" + getElementName() + "[@id=\"" + itemId + "\"]";
                NodeList node = (NodeList) xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);

                if (node.getLength() > 0) {
                    Element element = (Element) node.item(0);
                    NodeList sounds = element.getElementsByTagName("sound");

                    for (int i = 0; i < sounds.getLength(); i++) {
                        Element soundElement = (Element) sounds.item(i);

                        result = new ItemMp3DTO();
                        result.Source = getBaseUrlForFiles() + soundElement.getAttribute("src");
                        // The caption attribute name is "title" plus the upper-cased language,
                        // e.g. "titleDE" for "de". The caption is stored under the lower-case
                        // code, and sounds without it get no caption.
                        if (soundElement.hasAttribute("title" + DataStore.currentLang.toUpperCase()))
                            result.Texts.put(DataStore.currentLang, soundElement.getAttribute("title" + DataStore.currentLang.toUpperCase()));
                        results.add(result);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // FISHES has no case here, so for fishes the list is built but not stored.
        switch (atlasNum) {
            case BIRDS:
                ItemBirdDTO ibDto = DataStore.getItemBird(itemId);
                if (ibDto != null)
                    ibDto.Mp3Res = results;
                break;

            case MAMMALS:
                ItemMammalDTO imDto = DataStore.getItemMammal(itemId);
                if (imDto != null)
                    imDto.Mp3Res = results;
                break;

            case AMPHIBIANS:
                ItemAmpDTO iaDto = DataStore.getItemAmp(itemId);
                if (iaDto != null)
                    iaDto.Mp3Res = results;
                break;
        }
    }

    /**
     * Adds the bitmap to the Images list of the item for this category. It does nothing when
     * DataStore has no such item.
     */
    public void saveToItem(int itemId, Bitmap image) {
        switch (atlasNum) {
            case BIRDS:
                ItemBirdDTO ibDto = DataStore.getItemBird(itemId);
                if (ibDto != null)
                    ibDto.Images.add(image);
                break;

            case AMPHIBIANS:
                ItemAmpDTO iaDto = DataStore.getItemAmp(itemId);
                if (iaDto != null)
                    iaDto.Images.add(image);
                break;

            case FISHES:
                ItemFishDTO ifDto = DataStore.getItemFish(itemId);
                if (ifDto != null)
                    ifDto.Images.add(image);
                break;

            case MAMMALS:
                ItemMammalDTO imDto = DataStore.getItemMammal(itemId);
                if (imDto != null)
                    imDto.Images.add(image);
                break;
        }
    }

    /**
     * Category folder for media files. It returns an empty string for any constant not listed.
     */
    private String getBaseUrlForFiles() {
        switch (atlasNum) {
            case BIRDS:
                return BASE_URL + "ptaci/";
            case AMPHIBIANS:
                return BASE_URL + "obojzivelnici/";
            case FISHES:
                return BASE_URL + "ryby/";
            case MAMMALS:
                return BASE_URL + "savci/";
        }
        return "";
    }

    /**
     * Element name used in the XPath queries, matching the category's XML.
     */
    private String getElementName() {
        switch (atlasNum) {
            case BIRDS:
                return "bird";
            case AMPHIBIANS:
                return "amphibian";
            case FISHES:
                return "fish";
            case MAMMALS:
                return "mammal";
        }
        return "";
    }
}
