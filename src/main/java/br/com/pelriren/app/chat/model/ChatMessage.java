package br.com.pelriren.app.chat.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * A chat message: stored in the local DB and sent over PubNub as Gson JSON. Types: 0 text,
 * 1 photo, 2 flirt, 3 left the room, 4 entered the room.
 */
@DatabaseTable
public class ChatMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_LEFT_ROOM = 3;
    public static final int TYPE_ENTERED_ROOM = 4;

    /** Local row id; never sent. */
    @DatabaseField(generatedId = true)
    private transient long id;

    @DatabaseField(index = true)
    private String sender;

    @DatabaseField(index = true)
    private String receiver;

    @DatabaseField
    private String text;

    @DatabaseField
    private int type;

    @DatabaseField
    private Date date;

    @DatabaseField
    private String nome;

    @DatabaseField
    private String age;

    public ChatMessage() {
    }

    public ChatMessage(String sender, String receiver, String text) {
        this(sender, receiver, text, 0);
    }

    public ChatMessage(String sender, String receiver, String text, int type) {
        this.sender = sender;
        this.receiver = receiver;
        this.text = text;
        this.type = type;
    }

    public String getSender() {
        return sender;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public boolean isPhoto() {
        return type == TYPE_PHOTO;
    }

    /**
     * Same sender, receiver, type and text, sent in the same second: the JSON date keeps seconds
     * only, so a message and its copy that comes back from the channel are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChatMessage)) {
            return false;
        }
        ChatMessage other = (ChatMessage) o;
        return type == other.type && same(sender, other.sender) && same(receiver, other.receiver)
                && same(text, other.text) && seconds(date) == seconds(other.date);
    }

    @Override
    public int hashCode() {
        return (text == null ? 0 : text.hashCode()) * 31 + type;
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static long seconds(Date date) {
        return date == null ? -1 : date.getTime() / 1000;
    }

    @Override
    public String toString() {
        return "ChatMessage[" + sender + " -> " + receiver + ", type " + type + ": " + text + "]";
    }
}
