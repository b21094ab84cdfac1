/*
 * Represents one CME unit tied to a control topic, built either from that topic's attributes or
 * from a binary record read back from storage. A unit read from a stream keeps only the document
 * id, topic URL and ordinal. init later resolves its control topic through TitleManager, falling
 * back to the unit's Control reference. addAnswer records answers in the inherited answers vector
 * under the unit's submission rules.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.CMEAnswer;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.CMEUnit;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Reference;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Title;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TitleManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.StringParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ActCMEUnit extends CMEUnit {
    /**
     * Kept with ordinal so init can check that the topic found at that ordinal is still the same
     * one.
     */
    private String topicUrl;
    private int ordinal;

    protected ActCMEUnit(DataInputStream dis) throws IOException {
        read(dis);
    }

    /**
     * The control topic is known here, so INIT_TOPIC is marked done at once, and
     * INIT_DISPLAYNAME once displayName is set.
     */
    public ActCMEUnit(ActTopic controlTopic) {
        this.controlTopic = controlTopic;
        this.topicUrl = controlTopic.getUrl();
        this.ordinal = controlTopic.getOrdinal();
        initDone(INIT_TOPIC);
        displayName = controlTopic.getAttribute(KEY_TITLE);
        if (displayName == null) {
            displayName = controlTopic.getDisplayName();
        }
        initDone(INIT_DISPLAYNAME);
        id = controlTopic.getAttribute(KEY_UNIT_ID);
        provider = controlTopic.getAttribute(KEY_PROVIDER);
        documentId = controlTopic.getTitle().getDocumentId();
        String specialtiesValue = controlTopic.getAttribute(KEY_SPECIALTIES);
        specialties = StringParser.split(specialtiesValue, "~");
        String typeString = controlTopic.getAttribute(KEY_UNIT_TYPE);
        // The unit type string maps to 0 for article, 1 for case and 2 for title. Any other value
        // leaves type unchanged.
        if (VALUE_ARTICLE.equals(typeString)) {
            type = 0;
        } else if (VALUE_CASE.equals(typeString)) {
            type = 1;
        } else if (VALUE_TITLE.equals((typeString))) {
            type = 2;
        }
        specialties = StringParser.split(specialtiesValue, "~");
    }

    public String getUrl() {
        return topicUrl;
    }

    public int getOrdinal() {
        return ordinal;
    }

    protected void init(int type) {
        switch (type) {
            case INIT_TOPIC:
                // Resolution needs the owning title. If TitleManager does not find it, INIT_TOPIC
                // stays pending.
                Title title = TitleManager.getInstance().getTitle(documentId);
                if (title != null) {
                    controlTopic = title.getTopic(ordinal);
                    // The topic at the stored ordinal is accepted only if it still has the stored
                    // URL and a Control topic type. Otherwise the Control reference supplies the
                    // topic, and topicUrl and ordinal are refreshed from it.
                    if (controlTopic == null || !controlTopic.getUrl().equals(topicUrl) ||
                            !"Control".equals(controlTopic.getAttribute(KEY_TOPIC_TYPE))) {
                        controlTopic = null;
                        Reference ref = getReference("Control");
                        // Without a Control reference, controlTopic stays null and INIT_TOPIC is
                        // not marked done.
                        if (ref != null) {
                            controlTopic = ref.getTopic();
                            topicUrl = controlTopic.getUrl();
                            ordinal = ((ActTopic) controlTopic).getOrdinal();
                            initDone(INIT_TOPIC);
                        }
                    } else {
                        initDone(INIT_TOPIC);
                    }
                }
                return;
            default:
                throw new RuntimeException(getClass() + ": Unexpected lazy initialization: " + type);
        }
    }

    void read(DataInputStream dis) throws IOException {
        documentId = dis.readUTF();
        id = dis.readUTF();
        provider = dis.readUTF();
        displayName = dis.readUTF();
        // displayName comes from the stream, so INIT_DISPLAYNAME is marked done; the control
        // topic is left to init().
        initDone(INIT_DISPLAYNAME);
        // The specialty, status and answer counts are unsigned 16-bit values, matching writeShort
        // in write.
        int n = dis.readUnsignedShort();
        specialties = new String[n];
        for (int i = 0; i < n; i++) {
            specialties[i] = dis.readUTF();
        }
        status = dis.readUnsignedShort();
        topicUrl = dis.readUTF();
        ordinal = dis.readInt();
        n = dis.readUnsignedShort();
        for (int i = 0; i < n; i++) {
            answers.addElement(new ActCMEAnswer(dis));
        }
    }

    void write(DataOutputStream dos) throws IOException{
        // writeUTF throws NullPointerException on null, so documentId, id, provider, displayName
        // and topicUrl must all be set before writing, and specialties must be non-null.
        dos.writeUTF(documentId);
        dos.writeUTF(id);
        dos.writeUTF(provider);
        dos.writeUTF(displayName);
        int n = specialties.length;
        // writeShort keeps the low 16 bits, so each count must stay at or below 65535 to read back
        // correctly.
        dos.writeShort(n);
        for (int i = 0; i < n; i++) {
            dos.writeUTF(specialties[i]);
        }
        dos.writeShort(status);
        dos.writeUTF(topicUrl);
        dos.writeInt(ordinal);
        n = answers.size();
        dos.writeShort(n);
        for (int i = 0; i < n; i++) {
            ActCMEAnswer answer = (ActCMEAnswer) answers.elementAt(i);
            answer.write(dos);
        }
    }

    protected CMEAnswer addAnswer(int type, int sequence, int[] options, String text, boolean correct) {
        ActCMEAnswer answerToAdd = new ActCMEAnswer(type, sequence, options, text, correct);
        // Answers are stored only while canSubmit() holds, and the new answer object is returned
        // either way.
        if (canSubmit()) {
            int n = answers.size();
            for (int i = 0; i < n; i++) {
                ActCMEAnswer answer = (ActCMEAnswer) answers.elementAt(i);
                if (answer.getType() == answerToAdd.getType() && answer.getSequence() == answerToAdd.getSequence()) {
                    // A match on type and sequence replaces the earlier answer only when answers
                    // may change or the type is 2. For example, a second type-1 answer for
                    // sequence 3 is dropped when changes are not allowed.
                    if (canChangeAnswers() || type == 2) {
                        answers.setElementAt(answerToAdd, i);
                    }
                    return answerToAdd;
                }
            }
            answers.addElement(answerToAdd);
        }
        return answerToAdd;
    }

    /** Units with the same unit id are the same unit, as CMEManager.getCMEUnit finds them. */
    public boolean equals(Object obj){
        return obj == this || (obj instanceof ActCMEUnit && id != null && id.equals(((ActCMEUnit) obj).id));
    }

    /**
     * Hashes on id to agree with equals. Units without an id all hash to 0 but each equals only
     * itself.
     */
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
