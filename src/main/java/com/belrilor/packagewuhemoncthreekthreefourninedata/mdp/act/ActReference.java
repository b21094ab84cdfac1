package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Reference;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Title;

import java.io.UnsupportedEncodingException;

/**
 * A reference that points to a topic in an ACT title.
 */
class ActReference extends Reference {
    
    protected ActTitle title;
    protected int ordinal = -1;

    /**
     * Creates an uninitialized reference to the topic with the given ordinal.
     */
    ActReference(ActTitle title, int ordinal) {
        
        this.title = title;
        this.ordinal = ordinal;
        
        initDone(INIT_ORDINAL);
    }

    /**
     * Creates a reference from a url.
     * @param title the title for which to create the reference
     * @param url the url of the topic to reference
     * @param baseUrl the base url; may be null
     */
    public ActReference(ActTitle title, String url, String baseUrl)
    {
        super(url, baseUrl);
        this.title = title;
        
        // Fall back to the first section if the parsed section is out of range.
        if (section < 0 || section >= title.getSectionCount()) {
            section = 0;
        }
    }

    /** 
     * Creates a reference to the given topic.
     */
    public ActReference(ActTopic topic)
    {
        this((ActTitle)topic.getTitle(), topic.getUrl(), null);
        this.topic = topic;
        this.displayName = topic.getDisplayName();
        ordinal = topic.getOrdinal();
        initDone(INIT_DISPLAYNAME | INIT_ORDINAL | INIT_URL | INIT_ANCHOR | INIT_TOPIC);
    }
    
    public Title getTitle() {
        return title;
    }
    
    public Object getId() {
        checkInit(INIT_ORDINAL);
        return new Integer(ordinal);
    }
    
    protected String getSectionUrl(String url, int section) {
        checkInit(INIT_TOPIC);
        return (topic == null)? url: ((ActTopic)topic).getSectionUrl(url, section);
    }

    /**
     * Declared protected to override Reference.init(). This method will 
     * actually read the values. 
     * @param unit the unit of lazy-initialization to complete
     */
    protected void init(int unit) {

        switch(unit) {
        case INIT_DISPLAYNAME:
            // Read display name
            title.loadReferenceNames(new ActReference[] { this });
            break;

        case INIT_ORDINAL:
        case INIT_URL:
        case INIT_ANCHOR:
        case INIT_TOPIC:
            loadTopic();
            break;

        default:
            throw new RuntimeException(getClass() + ": Unexpected lazy initialization: " + unit);
        }
    }
    
    protected void parseTopicUrl(String s) {
        if (s.startsWith("../")) {
            s = s.substring((3));
        }
        topicUrl = s;
        readSectionOrdinal(topicUrl);
    }
    
    protected void parseAnchor(String s) {
        anchor = s;
    }
    
    public boolean isDisplayNameInitialized() {
        return displayName != null;
    }

    void setDisplayName(String name) {
        displayName = name;
        initDone(INIT_DISPLAYNAME);
    }
    
    int getOrdinal() {
        checkInit(INIT_ORDINAL);
        return ordinal;
    }

    private void loadTopic() {
        ActTopic t = null;
        if ((initFlags & INIT_ORDINAL) == INIT_ORDINAL) {
            // We already have the ordinal for the topic. 
            t = (ActTopic)title.getTopic(ordinal);
        }
        else if ((initFlags & INIT_URL) == INIT_URL) {
            // We already have the url for the topic. 
            t = (ActTopic)title.getTopic(topicUrl);
        }
        
        if(t != null) {
            if (t.isRefreshTopic()) {
                // This is a refresh topic - parse its contents
                resolveRefreshTopic(t);
            }
            else {
                topic = t;
            }

            parseTopicUrl(topic.getUrl());
            ordinal = ((ActTopic)topic).getOrdinal();
            initDone(INIT_ORDINAL | INIT_URL | INIT_ANCHOR | INIT_TOPIC);
        }
    }
    
    private void resolveRefreshTopic(ActTopic refreshTopic) {

        try {
            String url = new String(refreshTopic.getSection(0), "ISO-8859-1");
            url = parseRefreshTopic(url);
            if (url == null) {
                // No redirect target: the refresh topic itself is the topic.
                this.topic = refreshTopic;
                return;
            }
            
            int pos = url.indexOf('#');
            if (pos >= 0) {
                anchor = url.substring(pos + 1);
                url = url.substring(0, pos);
            }

            this.topic = title.getTopic(url);
            
        } catch(UnsupportedEncodingException e) {}
    }
    
    private String parseRefreshTopic(String s) {
        
        int pos = s.indexOf("content=\"url=");
        if (pos >= 0) {
            pos += 13;
            for(; pos < s.length() && Character.isDigit(s.charAt(pos)); pos++);
            if (pos < s.length() && s.charAt(pos) == ';') {
                pos++;
            }
            String s1 = s.substring(pos);
            pos = s1.indexOf('\"');
            if (pos >= 0) {
                return s1.substring(0, pos);
            }
        }

        return null;
    }

    private void readSectionOrdinal(String s) {
        
        if (s.startsWith("../")) {
            s = s.substring((3));
        }

        this.section = 0;
        
        int pos = s.indexOf('/') + 1;
        while (pos > 0 && pos < s.length()) {
            char c = s.charAt(pos);
            if (Character.isDigit(c)) {
                section = (section * 10) + (c - '0');
                pos++;
            }
            else {
                if (!Character.isLowerCase(c) &&
                    !Character.isUpperCase(c)) {
                    section = 0;
                }
                break;
            }
        }
    }
}
