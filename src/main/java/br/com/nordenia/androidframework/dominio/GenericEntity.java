package br.com.nordenia.androidframework.dominio;

import java.io.Serializable;

/**
 * Entity handled by GenericDao; getId() is the "_id" key, null while the entity is not stored.
 */
public interface GenericEntity {
    /**
     * Any Serializable key type fits; NetworkLog narrows it to Long.
     */
    Serializable getId();
}
