/*
 * Chat message that carries the sender's full UserDetails and uses that object's id as the sender
 * passed to ChatMessage.
 */
package br.com.pelriren.app.chat.model;

import br.com.pelriren.app.model.UserDetails;

public class RomChatMessage extends ChatMessage {

    private UserDetails userDetails;

    public RomChatMessage(UserDetails userDetails, String receiver, String message) {
        super(userDetails.getObjectId(), receiver, message);
        this.userDetails = userDetails;
    }

    public UserDetails getUserDetails() {
        return userDetails;
    }
}
