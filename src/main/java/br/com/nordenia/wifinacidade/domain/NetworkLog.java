package br.com.nordenia.wifinacidade.domain;

import br.com.nordenia.androidframework.dominio.GenericEntity;

/**
 * A network log waiting to be sent: content is a JSON text, type 1 a routine log and 2 an error
 * report.
 */
public class NetworkLog implements GenericEntity {

    private Long id;
    private String content;
    private int type;

    public NetworkLog() {
    }

    public NetworkLog(String content, int type) {
        this.content = content;
        this.type = type;
    }

    /**
     * Narrows the Serializable id to Long; null until the row is inserted.
     */
    @Override
    public Long getId() {
        return id;
    }

    /**
     * Takes a primitive, so the id can be set but never reset to null.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
