/*
 * Contract for a store of records of type T keyed by file path, with add, update, lookup, listing
 * and delete.
 */
package com.gardadex.uploadfile.database.dao;

import java.util.List;

public interface IUploadInfoDao<T> {
    boolean add(T t);

    boolean update(T t);

    T find(String file_path);

    List<T> findAll();

    boolean delete(T t);

    boolean delete(String file_path);
}
