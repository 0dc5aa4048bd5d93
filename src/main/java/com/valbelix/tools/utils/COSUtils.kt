/*
 * Uploads a local file to, or downloads an object from, a bucket through the AWS transfer manager,
 * and returns the object's ETag. Each call builds its own transfer manager from the given client
 * configuration, waits for the transfer to finish, and then closes the manager. No state is kept
 * between calls.
 */
package com.valbelix.tools.utils

import java.nio.file.Path
import java.nio.file.Paths
import software.amazon.awssdk.transfer.s3.CompletedFileDownload
import software.amazon.awssdk.transfer.s3.CompletedFileUpload
import software.amazon.awssdk.transfer.s3.FileDownload
import software.amazon.awssdk.transfer.s3.FileUpload
import software.amazon.awssdk.transfer.s3.S3ClientConfiguration
import software.amazon.awssdk.transfer.s3.S3TransferManager

object COSUtils {

    /**
     * This call blocks the calling thread until the upload ends; a failed transfer is thrown from
     * join as a CompletionException.
     */
    fun fileUpload(clientConfiguration: S3ClientConfiguration?, bucketName: String?, originPath: Path?, cosPath: String?): String {
        // The use block closes the manager once the ETag has been read, so every upload creates
        // and releases a fresh client.
        return initTransferManager(clientConfiguration)
            .use { transferManager ->

                val fileUpload: FileUpload = transferManager.uploadFile { uploadFileRequestBuilder ->
                    uploadFileRequestBuilder
                        .putObjectRequest { putObjectRequestBuilder ->
                            putObjectRequestBuilder
                                .bucket(bucketName)
                                .key(cosPath)
                        }
                        .source(originPath)
                }

                // 可通过CompletableFuture接收上传结果
                val uploadResult: CompletedFileUpload = fileUpload.completionFuture().join()

                uploadResult.response().eTag()// MD5 值
            }
    }

    fun fileDownload(clientConfiguration: S3ClientConfiguration?, bucketName: String?, storePath: String?, cosPath: String?): String {
        // A non-null storePath becomes the destination Path; a null storePath is passed as null.
        return initTransferManager(clientConfiguration)
            .use { transferManager ->

                val downloadFile: FileDownload = transferManager.downloadFile { downloadFileRequestBuilder ->
                    downloadFileRequestBuilder
                        .getObjectRequest { getObjectRequestBuilder -> getObjectRequestBuilder.bucket(bucketName).key(cosPath) }
                        .destination(storePath?.let { Paths.get(it) })
                }

                // 可通过CompletableFuture接收下载结果
                val downloadResult: CompletedFileDownload = downloadFile.completionFuture().join()

                // The ETag is read from the GetObject response of the finished download.
                downloadResult.response().eTag()// MD5 值
            }
    }

    /**
     * The configuration, including null, is handed to the builder unchanged.
     */
    private fun initTransferManager(clientConfiguration: S3ClientConfiguration?): S3TransferManager {
        return S3TransferManager.builder()
            .s3ClientConfiguration(clientConfiguration)
            .build()
    }
}
