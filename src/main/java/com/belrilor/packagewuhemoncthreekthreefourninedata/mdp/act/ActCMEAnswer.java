/*
 * Serializes one CME answer as a binary record: unsigned bytes for type, sequence and option
 * count, then the option bytes, a UTF text and a correctness flag. read and write must keep this
 * field order in step.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.CMEAnswer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ActCMEAnswer extends CMEAnswer {

    protected ActCMEAnswer(int type, int sequence, int[] options, String text, boolean correct) {
        this.type = type;
        this.sequence = sequence;
        this.options = options;
        this.text = text;
        this.correct = correct;
    }

    protected ActCMEAnswer(DataInputStream dis) throws IOException {
        read(dis);
    }

    protected void read(DataInputStream dis) throws IOException {
        type = dis.readUnsignedByte();
        sequence = dis.readUnsignedByte();
        int n = dis.readUnsignedByte();
        // A zero count leaves options unset, so an empty array written by write reads back as
        // null.
        if (n > 0) {
            options = new int[n];
            for (int i = 0; i < n; i++) {
                options[i] = dis.readUnsignedByte();
            }
        }
        text = dis.readUTF();
        // Null text is stored as an empty string, so null survives a round trip.
        if (text.length() == 0) {
            text = null;
        }
        correct = dis.readBoolean();
    }

    protected void write(DataOutputStream dos) throws IOException{
        // writeByte keeps only the low 8 bits, so type, sequence, count and each option must stay
        // within 0 to 255; for example 300 reads back as 44.
        dos.writeByte(type);
        dos.writeByte(sequence);
        int n = (options == null) ? 0 : options.length;
        dos.writeByte(n);
        for (int i = 0; i < n; i++) {
            dos.writeByte(options[i]);
        }
        if (text == null) {
            dos.writeUTF("");   // Write empty string
        } else {
            dos.writeUTF(text);
        }
        dos.writeBoolean(correct);
    }
}
