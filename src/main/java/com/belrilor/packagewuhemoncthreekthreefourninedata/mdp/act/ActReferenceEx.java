package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act;

/**
 * A reference into a title that keeps the sections of a topic in its section map (ATTR_ANCHORS).
 * Such urls name whole topics, so no section is read from them, and references by ordinal carry
 * the anchor they were stored with.
 */
final class ActReferenceEx extends ActReference {

    ActReferenceEx(ActTitle title, String url, String baseUrl) {
        super(title, url, baseUrl);
    }

    ActReferenceEx(ActTitle title, int ordinal, String anchor) {
        super(title, ordinal);
        this.anchor = anchor;
    }

    ActReferenceEx(ActTopic topic) {
        super(topic);
    }

    protected void parseTopicUrl(String s) {
        if (s.startsWith("../")) {
            s = s.substring(3);
        }
        topicUrl = s;
        section = 0;
    }
}
