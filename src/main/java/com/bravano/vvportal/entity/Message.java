/*
 * Message record that Gson builds and serializes. fromJson adds a second pass so the nested goods
 * get the right subclass.
 */
package com.bravano.vvportal.entity;

import com.bravano.vvportal.worker.network.RequestWorker;
import com.google.gson.*;

import java.io.Serializable;

public class Message implements Serializable {
    public int id;
    /** 1 unread, 0 read. */
    public int readStatus;
    public String content;
    /** 1 book, 2 series, 3 url, 4 service, 5 login. */
    public int accessoryType;
    public String accessoryContent;
    public String accessoryAccessory;
    public Goods goods;

    public static Message fromJson(JsonElement json) {
        Message msg = RequestWorker.gson.fromJson(json, Message.class);
        JsonObject goods = json.getAsJsonObject().getAsJsonObject("goods");
        if (goods != null)
            msg.goods = RequestWorker.gson.fromJson(goods, msg.accessoryType == 1 ? Book.class : Series.class);
        return msg;
    }
}
