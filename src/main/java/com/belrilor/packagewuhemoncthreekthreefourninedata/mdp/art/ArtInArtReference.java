/*
 * Parses the remainder of an artinart link into typed fields for quiz forms, CME items, audio,
 * video, phone calls, TNM, QA and smart links. The remainder has a four-character creatorId and/or
 * a four-character typeId after '%', then an optional ':' payload. The constructor runs init once.
 * init splits the url and uses creatorId and typeId to choose which payload keys fill the shared
 * text, caption, reference and keywords fields; for smart links it also looks up titles through
 * the TitleManager singleton. The is* predicates read only creatorId and typeId, so getters
 * guarded by them return null for other kinds, and toString writes the parsed fields back in the
 * same layout.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.KeyValueTokenizer;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.StringParser;

/**
 * Wrapper around Reference instances
 * that conform to the ArtInArt 
 * specification.
 *
 * In particular, this class understands the
 * following reference types:
 *
 * FORM type reference - manually created questions
 * PIC type reference - question-answer
 * TNM type reference - tnm stage
 *
 */
public final class ArtInArtReference {

  /**
   * Four-character creatorIds, compared with the first four characters of the url; only CALL is
   * compared ignoring case.
   */
  protected static final String CID_CME = "KCME"; 
  protected static final String CID_AUDIO = "KAUD"; 
  protected static final String CID_VIDEO = "KVID"; 
  protected static final String CID_FORM = "FORM"; 
  protected static final String CID_CALL = "CALL"; 

  /**
   * Prefixes tested with startsWith on typeId; PIC and TNM count only when there is no creatorId,
   * and the digits after QU give the CME sequence.
   */
  protected static final String TID_PREFIX_PIC = "PIC"; 
  protected static final String TID_PREFIX_TNM = "TNM"; 
  protected static final String TID_PREFIX_CME_QUESTION = "QU"; 
  protected static final String TID_PREFIX_CME_SURVEY = "SQ";
  protected static final String TID_PREFIX_CME_OPTION = "OP";

  /**
   * Exact typeIds of FORM questions, each deciding which payload keys init reads.
   */
  protected static final String TID_SINGLE_ANSWER = "SIAN";
  protected static final String TID_ORDERED_MULTIPLE_ANSWER = "OLMA";
  protected static final String TID_UNORDERED_MULTIPLE_ANSWER = "ULMA";
  protected static final String TID_FILL_IN_THE_BLANK = "FITB";
  protected static final String TID_FREE_TEXT_ANSWER = "FTAN";
  protected static final String TID_BUTTON = "BUTN";

  protected static final String KEY_PHONENO = "phoneno";
  protected static final String KEY_URL = "url";
  protected static final String KEY_LABEL = "label";
  protected static final String KEY_ANSWER = "answer";
  protected static final String KEY_INCORRECT = "incorrect";
  protected static final String KEY_OPTIONS = "options";
  /**
   * Title attributes holding the base location that relative media file names are appended to.
   */
  protected static final String ATTRIBUTE_KEY_AUDIO = "AudioBase";
  protected static final String ATTRIBUTE_KEY_VIDEO = "VideoBase";
  protected static final String PROTOCOL_AIA = "artinart:";

  protected static final String VALUE_SURVEYTEXT = "SURVEYTEXT";

  private Title title;
  private String creatorId;
  private String typeId;
  /**
   * Starts empty so hasKeywords and toString work even when init never runs.
   */
  private String[] keywords = new String[0];
  /**
   * Base used when resolving relative links; null when built from a Title or a plain Reference.
   */
  private String topicUrl;

  /**
   * caption, text and reference are shared by every kind and mean different things per kind:
   * caption is the incorrect-answer message; text is the answer, button label, media URL, phone
   * number or CME fallback; reference is the button, CME or relative media target.
   */
  private String caption;
  private String text;
  private Reference reference;

  /**
   * When true after a successful parse, category, titles and titleGroups come from TitleManager;
   * otherwise titles and titleGroups stay empty arrays.
   */
  private boolean isSmartLinkReference;
  private TitleCategory category;
  private TitleGroup[] titleGroups;
  private Title[] titles;

  private boolean isValid;

  // phone keypad digit for each letter 'a'..'z'
  private char[] alphaNumbers = new char[] 
  { '2', '2', '2', '3', '3', '3', '4', '4', '4', '5', '5', '5', '6', '6', '6', '7', '7', '7', '7', '8', '8', '8', '9', '9', '9', '9' };

  /**
   * Both Title and Topic constructors build the Reference from the remainder; only the Topic one
   * keeps a topic URL for resolving relative links.
   */
  public ArtInArtReference(Title title, String remainder) {
    this(title.createReference(remainder, null));
  }

  public ArtInArtReference(Topic topic, String remainder) {
    this(topic.getTitle().createReference(remainder, null), topic.getUrl());
  }

  public ArtInArtReference(Reference aa) {
    this(aa, null);
  }

  /**
   * Only artinart references are parsed; any exception from init is printed to standard output and
   * leaves isValid false, while fields init set before failing are kept.
   */
  public ArtInArtReference(Reference aa, String topicUrl) {
    this.title = aa.getTitle();
    this.topicUrl = topicUrl;
    this.isValid = false;
    if (aa.isArtInArt()) {
      try {
        init(aa);
        this.isValid = true;
      }
      catch (Exception e) {
        System.out.println(e);
      }
    }
  }

  public Title getTitle() {
    return this.title;
  }

  /**
   * Accepted headers: a four-character creatorId, optionally followed by '%', or a leading '%'
   * with no creatorId; then an optional four-character typeId; then ':' and a payload.
   * "KCMEQU01:url=x" gives KCME and QU01, "FORM%SIAN:incorrect=No" gives FORM and SIAN, and
   * "%PIC1" gives only typeId PIC1.
   */
  private void init(Reference aa) {
    String url = aa.getUrl();
    int firstpct = url.indexOf('%');
    int firstcolon = url.indexOf(':');
    // A '%' after the colon belongs to the payload, so it is not taken as the separator.
    if (firstcolon >= 4 && firstpct > firstcolon) {
      // didn't find valid percent sign
      firstpct = -1;
    }
    if (firstcolon >= 4) {
      // found ':' after creatorId, before typeId
      // no %, still OK for CME reference
      if (firstpct > firstcolon) {
        // didn't find valid percent sign
        firstpct = -1;
      }
    }
    else if (firstcolon >= 0) {
      // A colon at index 0 to 3 leaves no room for a four-character creatorId.
      throw new IllegalArgumentException("Invalid 'artinart' remainder specification: " + url);
    }
    // Without '%', the creatorId is the first four characters, and firstpct is set to 3 so the
    // typeId checks below start the typeId at index 4, as if a '%' stood there.
    if (firstpct < 0 && url.length() >= 4) {
      this.creatorId = url.substring(0, 4);
      firstpct = 3;
    }
    else if (firstpct == 4) {
      // no typeId
      this.creatorId = url.substring(0, 4);
    }
    else if (firstpct != 0) {
      // Reached when '%' sits at index 1 to 3 or beyond 4, or when there is no '%' and the url is
      // shorter than four characters.
      throw new IllegalArgumentException("Invalid 'artinart' creatorId specification: " + url);
    }
    // A typeId is exactly four characters, either between the separator and the colon or the rest
    // of a colon-free url; "ABCDEFGH" has firstpct 3 and length 8 = 3 + 5, so typeId is EFGH.
    if (firstcolon == firstpct + 5) {
      this.typeId = url.substring(firstpct + 1, firstcolon);
    }
    else if (firstcolon < 0 && firstpct + 5 == url.length()) {
      this.typeId = url.substring(firstpct + 1);
    }
    else if (firstpct == 0 || ((firstpct + 1 != url.length()) && (firstpct + 1 != firstcolon))) {
      // a missing typeId is only accepted after a creatorId
      throw new IllegalArgumentException("Invalid 'artinart' typeId specification: " + url);
    }
    // Set to empty here so a smart link lookup that finds nothing leaves empty arrays.
    this.titles = new Title[0];
    this.titleGroups = new TitleGroup[0];
    boolean keywordsLoaded = false;
    // The payload is split on commas up front; the CME branch uses the result, but keywords are
    // cleared at the end unless keywordsLoaded is set.
    if (firstcolon > 0 && firstcolon + 1 < url.length()) {
      this.keywords = StringParser.split(url.substring(firstcolon + 1), ",");

      if (isFormReference()) {
        // Each FORM typeId reads only its own keys; a button's url is resolved against the owning
        // title and the topic URL.
        KeyValueTokenizer kvt = new KeyValueTokenizer(url.substring(firstcolon + 1));
        if (isSingleAnswer()) {
          this.caption = kvt.getValue(ArtInArtReference.KEY_INCORRECT);
        }
        else if (isFillInTheBlankAnswer()) {
          this.text = kvt.getValue(ArtInArtReference.KEY_ANSWER);
        }
        else if (isButton()) {
          this.text = kvt.getValue(ArtInArtReference.KEY_LABEL);
          this.caption = kvt.getValue(ArtInArtReference.KEY_INCORRECT);
          String cmeUrl = kvt.getValue(ArtInArtReference.KEY_URL);
          if (cmeUrl != null) {
            this.reference = getTitle().createReference(cmeUrl, this.topicUrl);
          }
        }
        else if (isOrderedMultipleAnswer() || isUnorderedMultipleAnswer()) {
          try {
            // The options value replaces the comma split; if tokenizing fails, keywordsLoaded
            // stays false and keywords end up empty.
            this.keywords = new StringParser(kvt.getValue(ArtInArtReference.KEY_OPTIONS)).tokens();
            keywordsLoaded = true;
          }
          catch (Exception e) {
          }
        }
      }

      else if (isCmeReference()) {
        // A single payload item such as url=page.html or popup=note becomes a link; any other
        // single item, such as SURVEYTEXT, is kept as text.
        if (keywords.length == 1) {
          this.reference = createReference(aa, keywords[0]);
          if (this.reference == null) {
            this.text = keywords[0];
          }
        }
      }

      else if (isAudioReference()) {
        KeyValueTokenizer kvt = new KeyValueTokenizer(url.substring(firstcolon + 1));
        String audioUrl = kvt.getValue(ArtInArtReference.KEY_URL);
        this.reference = null;
        if (audioUrl != null) {
          // Paths starting with ../ become a Reference relative to the topic, and the raw path is
          // kept as text.
          if (audioUrl.startsWith("../")) {
            this.reference = getTitle().createReference(audioUrl, topicUrl);
            this.text = audioUrl;
          }
          else {
            String base = this.getTitle().getAttribute(ArtInArtReference.ATTRIBUTE_KEY_AUDIO, null);
            // Without an AudioBase attribute, only an http: URL is kept, so a bare file name
            // leaves text null. With base "media", "clip.mp3" gives "media/clip.mp3"; a slash is
            // added only when the base lacks one.
            if (base == null || audioUrl.toLowerCase().startsWith("http:")) {
              // allow full http url
              if (audioUrl.toLowerCase().startsWith("http:")) {
                this.text = audioUrl;
              }
            }
            else {
              if (base.endsWith("/")) {
                this.text = base + audioUrl;
              }
              else {
                this.text = base + "/" + audioUrl;
              }
            }
          }
        }
      }

      else if (isVideoReference()) {
        KeyValueTokenizer kvt = new KeyValueTokenizer(url.substring(firstcolon + 1));
        String videoUrl = kvt.getValue(ArtInArtReference.KEY_URL);
        // Same rules as audio, using the VideoBase attribute.
        this.reference = null;
        if (videoUrl != null) {
          if (videoUrl.startsWith("../")) {
            this.reference = getTitle().createReference(videoUrl, topicUrl);
            this.text = videoUrl;
          }
          else {
            String base = this.getTitle().getAttribute(ArtInArtReference.ATTRIBUTE_KEY_VIDEO, null);
            if (base == null || videoUrl.toLowerCase().startsWith("http:")) {
              // allow full http url
              if (videoUrl.toLowerCase().startsWith("http:")) {
                this.text = videoUrl;
              }
            }
            else {
              if (base.endsWith("/")) {
                this.text = base + videoUrl;
              }
              else {
                this.text = base + "/" + videoUrl;
              }
            }
          }
        }
      }

      else if (isCallReference()) {
        KeyValueTokenizer kvt = new KeyValueTokenizer(url.substring(firstcolon + 1));
        // Letters are mapped to keypad digits, so 1-800-FLOWERS becomes 1-800-3569377.
        this.text = kvt.getValue(ArtInArtReference.KEY_PHONENO);
        if (this.text != null) {
          this.text = convertAlphaToNumber(this.text);
        }
      }

      else if (!isTnmReference()) {
        // Any other kind with a payload, except TNM, is treated as a smart link.
        this.isSmartLinkReference = true;
      }
    }
    else {
      // Without a payload, only a url matching none of the known kinds is a smart link.
      this.isSmartLinkReference = !(isTnmReference() || isQAReference() || isCmeReference() || isFormReference() || isAudioReference() || isVideoReference() || isCallReference());
    }

    // A category registered for the creatorId wins. Otherwise one title is looked up by joining
    // ids: the owning title's creatorId plus typeId when there is no creatorId, creatorId plus
    // DATA (and the group for that creatorId) when there is no typeId, or else creatorId plus
    // typeId, so ABCD and EFGH give ABCDEFGH.
    if (this.isSmartLinkReference) {
      TitleManager tm = TitleManager.getInstance();
      this.category = tm.getCategory(this.creatorId);
      if (this.category == null) {
        TitleGroup tg = null;
        Title t;
        if (this.creatorId == null) {
          t = tm.getTitle(aa.getTitle().getCreatorId() + this.typeId);
        }
        else if (this.typeId == null) {
          t = tm.getTitle(this.creatorId + "DATA");
          tg = tm.getTitleGroupByCreatorId(this.creatorId);
        }
        else {
          t = tm.getTitle(this.creatorId + this.typeId);
        }

        // A group found by creatorId takes precedence; a single title is wrapped in a new group of
        // its own.
        if (tg != null) {
          this.titles = tg.getTitles();
          this.titleGroups = new TitleGroup[] { tg };
        }
        else if (t != null) {
          this.titles = new Title[] { t };
          this.titleGroups = new TitleGroup[] { new TitleGroup(t) };
        }
      }
      else {
        this.titles = tm.getTitlesByCategory(category);
        this.titleGroups = tm.getLinkGroupsByCategory(category);
      }
      keywordsLoaded = true;
    }

    // Keywords survive only for multiple-answer forms and smart links, trimmed of surrounding
    // whitespace; every other kind ends with an empty array.
    if (this.keywords ==null | !keywordsLoaded) {
      this.keywords = new String[0];
    }
    else {
      for (int i=0; i<this.keywords.length; i++) {
        this.keywords[i] = this.keywords[i].trim();
      }
    }
  }

  /**
   * The key before '=' is compared in lower case, so URL=x also works, and popup=note becomes a
   * popup:note reference. A code with no '=', one starting with '=', or any other key returns
   * null.
   */
  protected Reference createReference(Reference aa, String code) {
    int pos = code.indexOf('=');
    if (pos > 0) {
      String protocol = code.substring(0, pos).toLowerCase();
      if (protocol.equals(ArtInArtReference.KEY_URL)) {
        return aa.getTitle().createReference(code.substring(pos + 1), this.topicUrl);
      }
      if (protocol.equals("popup")) {
        return aa.getTitle().createReference("popup:" + code.substring(pos + 1), this.topicUrl);
      }
    }
    return null;
  }

  public boolean isValid() {
    return this.isValid;
  }

  public boolean isAudioReference() {
    return ArtInArtReference.CID_AUDIO.equals(this.creatorId);
  }

  public boolean isVideoReference() {
    return ArtInArtReference.CID_VIDEO.equals(this.creatorId);
  }

  public String getAudioUrl() {
    return isAudioReference() ? this.text : null;
  }

  public String getVideoUrl() {
    return isVideoReference() ? this.text : null;
  }

  public Reference getAudioReference() {
    return this.reference;
  }

  public Reference getVideoReference() {
    return this.reference;
  }

  public boolean isQAReference() {
    // Both ids are null when the reference is not artinart or its parse failed early.
    return this.creatorId == null && this.typeId != null && this.typeId.startsWith(ArtInArtReference.TID_PREFIX_PIC);
  }

  public boolean isFormReference() {
    return ArtInArtReference.CID_FORM.equals(this.creatorId);
  }

  public boolean isSingleAnswer() {
    // QA references count as single answers without the FORM check.
    return (isFormReference() && ArtInArtReference.TID_SINGLE_ANSWER.equals(typeId)) || isQAReference();
  }

  public String getAnswerCaption() {
    // Falls back to a fixed message when the payload had no incorrect key.
    return this.caption == null ? "Incorrect..." : this.caption;
  }

  public boolean isFillInTheBlankAnswer() {
    // This and the other typeId-only checks do not test for FORM, so FITB under any creatorId
    // matches.
    return ArtInArtReference.TID_FILL_IN_THE_BLANK.equals(this.typeId);
  }

  public String getFillInTheBlankAnswer() {
    return isFillInTheBlankAnswer() ? this.text : null;
  }

  public boolean checkFillInTheBlankAnswer(String answer) {
    return false;
  }

  public boolean isButton() {
    return ArtInArtReference.TID_BUTTON.equals(this.typeId);
  }

  public String getButtonText() {
    return isButton() ? this.text : null;
  }

  public Reference getButtonReference() {
    return this.reference;
  }

  public boolean isOrderedMultipleAnswer() {
    return ArtInArtReference.TID_ORDERED_MULTIPLE_ANSWER.equals(this.typeId);
  }

  public boolean isUnorderedMultipleAnswer() {
    return ArtInArtReference.TID_UNORDERED_MULTIPLE_ANSWER.equals(this.typeId);
  }

  public String[] getMultipleAnswers() {
    return this.keywords;
  }

  public boolean checkMultipleAnswers(String answer) {
    return false;
  }

  public boolean isFreeTextAnswer() {
    return ArtInArtReference.TID_FREE_TEXT_ANSWER.equals(this.typeId);
  }

  public boolean isCmeReference() {
    return ArtInArtReference.CID_CME.equals(this.creatorId);
  }

  public boolean isCmeOption() {
    return (this.typeId != null && this.typeId.startsWith(ArtInArtReference.TID_PREFIX_CME_OPTION));
  }

  public boolean isCmeQuestion() {
    return (this.typeId != null && this.typeId.startsWith(ArtInArtReference.TID_PREFIX_CME_QUESTION));
  }

  public boolean isCmeSurvey() {
    return (this.typeId != null && this.typeId.startsWith(ArtInArtReference.TID_PREFIX_CME_SURVEY));
  }

  public boolean isCmeSurveyText() {
    // Matches the CME fallback text stored when the single payload item was not a url or popup
    // link.
    return ArtInArtReference.VALUE_SURVEYTEXT.equals(this.text);
  }

  public int getCmeSequence() {
    // Parses the characters after the two-character prefix, so QU12 gives 12; a null typeId, a
    // non-numeric suffix or a typeId shorter than two characters gives -1.
    int i = -1;
    try {
      i = Integer.parseInt(this.typeId.substring(2));
    }
    catch (Exception e) {
    }
    return i;
  }

  public Reference getCmeReference() {
    return this.reference;
  }

  public boolean isTnmReference() {
    return this.creatorId == null && this.typeId != null && this.typeId.startsWith(ArtInArtReference.TID_PREFIX_TNM);
  }

  public boolean isCallReference() {
    // Unlike the other creatorId checks this one ignores case, so "call" also matches.
    return ArtInArtReference.CID_CALL.equalsIgnoreCase(this.creatorId);
  }

  public String getPhoneNumber() {
    return isCallReference() ? this.text : null;
  }

  public boolean isSmartLinkReference() {
    return this.isSmartLinkReference;
  }

  public boolean hasKeywords() {
    return this.keywords.length > 0;
  }

  public Title[] getTitles() {
    return this.titles;
  }

  public TitleGroup[] getTitleGroups() {
    return this.titleGroups;
  }

  public TitleCategory getCategory() {
    return this.category;
  }

  public String[] getKeywords() {
    return this.keywords;
  }

  @Override
  public String toString() {
    // Rebuilds creatorId%typeId, always writing '%', then a payload chosen in the same order as
    // the is* checks, then the keywords after another colon. A button with text Go, a popup
    // reference and caption Try gives FORM%BUTN:Go,popup=, the reference's topic URL, then ,Try.
    StringBuffer sb = new StringBuffer();
    if (this.creatorId != null) {
      sb.append(this.creatorId);
    }
    sb.append('%');
    if (this.typeId != null) {
      sb.append(this.typeId);
    }

    if (isSingleAnswer()) {
      if (this.caption != null) {
        sb.append(':');
        sb.append(this.caption);
      }
    }

    else if (isFillInTheBlankAnswer()) {
      sb.append(':');
      sb.append(this.text);
    }

    else if (isButton()) {
      sb.append(':');
      sb.append(this.text);
      if (this.reference != null) {
        sb.append(',');
        if (this.reference.isPopup()) {
          sb.append("popup=");
        }
        else {
          sb.append("url=");
        }
        sb.append(this.reference.getTopicUrl());
      }
      if (this.caption != null) {
        sb.append(',');
        sb.append(this.caption);
      }
    }

    else if (isCmeOption()) {
      if (this.reference != null) {
        sb.append(':');
        if (this.reference.isPopup()) {
          sb.append("popup=");
        }
        else {
          sb.append("url=");
        }
        sb.append(this.reference.getTopicUrl());
      }
      else if (this.text != null) {
        sb.append(':');
        sb.append(this.text);
      }
    }

    if (this.keywords.length != 0) {
      sb.append(':');
      for (int i = 0; i < this.keywords.length; i++) {
        sb.append(this.keywords[i]);
        if (i + 1 < this.keywords.length) {
          sb.append(',');
        }
      }
    }
    return sb.toString();
  }

  public String convertAlphaToNumber(String phoneNumber) {
    // Only letters a to z in either case are replaced; digits, punctuation and other characters
    // are copied unchanged.
    char[] chars = phoneNumber.toCharArray();
    char c;
    for (int i = 0; i < chars.length; i++) {
      c = Character.toLowerCase(chars[i]);
      if (c >= 'a' && c <= 'z') {
        chars[i] = this.alphaNumbers[c - 'a'];
      }
    }
    return new String(chars);
  }

}
