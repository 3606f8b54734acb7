/*
 * Stores upload records in a database through an ORMLite Dao obtained from the shared
 * DatabaseHelper, and looks them up by file path. The write methods report success as a boolean.
 * Lookups return null on a miss or error. Every method catches SQLException and prints it instead
 * of throwing. add works as an upsert by calling find and then update or create. delete by path
 * also goes through find first.
 */
package com.gardadex.uploadfile.database.dao;

import android.content.Context;

import com.gardadex.uploadfile.database.DatabaseHelper;
import com.gardadex.uploadfile.database.bean.UploadInfoBean;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class UploadInfoDao implements IUploadInfoDao<UploadInfoBean>{
    private static final String TAG = "UploadInfoDao";

    /**
     * ORMLite Dao for UploadInfoBean with an Integer id; every method of this class goes through
     * it.
     */
    private Dao<UploadInfoBean, Integer> mUploadInfoDao;

    public UploadInfoDao(Context context) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);
        try {
            mUploadInfoDao = helper.getDao(UploadInfoBean.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加, 可以被更新代替
     */
    @Override
    public boolean add(UploadInfoBean uploadInfoBean) {
        boolean isSuccess;
        // A record whose path already exists is refreshed, not duplicated. Six fields are copied
        // onto the stored row, and the row keeps its id and path, so update can match it.
        UploadInfoBean bean = find(uploadInfoBean.getFile_path());
        if(bean != null) {
            bean.setAction_type(uploadInfoBean.getAction_type());
            bean.setFile_crc32(uploadInfoBean.getFile_crc32());
            bean.setFile_id(uploadInfoBean.getFile_id());
            bean.setFile_md5(uploadInfoBean.getFile_md5());
            bean.setFile_sha1(uploadInfoBean.getFile_sha1());
            bean.setUrl(uploadInfoBean.getUrl());
            isSuccess = update(bean);
        } else {
            try {
                // No row has this path, so a new one is inserted.
                mUploadInfoDao.create(uploadInfoBean);
                isSuccess = true;
            } catch (SQLException e) {
                e.printStackTrace();
                isSuccess = false;
            }
        }

        return isSuccess;
    }

    @Override
    public boolean update(UploadInfoBean uploadInfoBean) {
        boolean isSuccess;
        try {
            // ORMLite matches the row by the bean's id field, so the bean should come from the
            // database, as it does in add.
            mUploadInfoDao.update(uploadInfoBean);
            isSuccess = true;
        } catch (SQLException e) {
            e.printStackTrace();
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * 通过文件路径查找记录
     */
    @Override
    public UploadInfoBean find(String file_path) {
        List<UploadInfoBean> uploadInfoBeanList;
        try {
            // Matches the column named by UploadInfoBean.FILE_PATH. If several rows share a path,
            // only the first returned row is used.
            uploadInfoBeanList = mUploadInfoDao.queryForEq(UploadInfoBean.FILE_PATH, file_path);
            if (uploadInfoBeanList != null && !uploadInfoBeanList.isEmpty()) {
                return uploadInfoBeanList.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public List<UploadInfoBean> findAll() {
        List<UploadInfoBean> list = null;
        try {
            // Stays null when the query throws, so callers see null rather than an empty list on
            // failure.
            list = mUploadInfoDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    @Override
    public boolean delete(UploadInfoBean uploadInfoBean) {
        boolean isSuccess;
        try {
            mUploadInfoDao.delete(uploadInfoBean);
            isSuccess = true;
        } catch (SQLException e) {
            e.printStackTrace();
            isSuccess = false;
        }

        return isSuccess;
    }

    @Override
    public boolean delete(String file_path) {
        boolean isSuccess;
        try {
            // Resolves the path to its stored row with find and then deletes that row.
            mUploadInfoDao.delete(find(file_path));
            isSuccess = true;
        } catch (SQLException e) {
            e.printStackTrace();
            isSuccess = false;
        }

        return isSuccess;
    }
}
