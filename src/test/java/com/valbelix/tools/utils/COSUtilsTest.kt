/*
 * Tests COSUtils upload and download against an in-process S3Proxy that serves a transient
 * in-memory jclouds blob store. JUnit creates a fresh instance for each test, so every test gets
 * its own store, a started proxy with "bucket" already created, and a client configuration aimed
 * at that proxy with matching V4 credentials. The proxy is stopped after each test. The tests
 * check the returned ETag and the stored or downloaded bytes.
 */
package com.valbelix.tools.utils

import java.io.File
import java.net.URI
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.CompletionException
import org.gaul.s3proxy.AuthenticationType
import org.gaul.s3proxy.S3Proxy
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStoreContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.transfer.s3.S3ClientConfiguration

class COSUtilsTest {
    val store = ContextBuilder.newBuilder("transient").build(BlobStoreContext::class.java).blobStore
    /**
     * Binding to port 0 lets the OS pick a free port. The config below reads the real one from
     * proxy.port, which is why the proxy is started first.
     */
    val proxy = S3Proxy.builder().blobStore(store).endpoint(URI("http://127.0.0.1:0"))
        .awsAuthentication(AuthenticationType.AWS_V4, "id", "key").build()
        .apply { start(); store.createContainerInLocation(null, "bucket") }
    val config = S3ClientConfiguration.builder().region(Region.US_EAST_1)
        .endpointOverride(URI("http://127.0.0.1:${proxy.port}"))
        .credentialsProvider { AwsBasicCredentials.create("id", "key") }.build()
    /**
     * Each byte wraps through -128..127, so index 300 holds 44. That gives a non-uniform payload
     * for comparing the bytes.
     */
    val data = ByteArray(300_000) { it.toByte() }
    /**
     * This is the expected ETag: the MD5 of the payload as lowercase two-digit hex, wrapped in
     * literal double quotes, to be compared with the value COSUtils returns.
     */
    val eTag = MessageDigest.getInstance("MD5").digest(data).joinToString("", "\"", "\"") { "%02x".format(it) }
    /**
     * The download tests derive their output paths from this temp file's path by appending a
     * suffix.
     */
    val file = Files.write(Files.createTempFile("cos", null), data)

    @AfterEach
    fun stop() = proxy.stop()

    @Test
    fun fileUpload() {
        assertEquals(eTag, COSUtils.fileUpload(config, "bucket", file, "key"))
        assertArrayEquals(data, store.getBlob("bucket", "key").payload.openStream().readBytes())
    }

    @Test
    fun fileDownload() {
        store.putBlob("bucket", store.blobBuilder("key").payload(data).build())
        assertEquals(eTag, COSUtils.fileDownload(config, "bucket", "$file.out", "key"))
        assertArrayEquals(data, File("$file.out").readBytes())
    }

    @Test
    fun missingKeyOrBucketThrows() {
        // Both a missing key and a missing bucket are expected to surface from COSUtils as
        // CompletionException.
        assertThrows<CompletionException> { COSUtils.fileDownload(config, "bucket", "$file.none", "none") }
        assertThrows<CompletionException> { COSUtils.fileUpload(config, "none", file, "key") }
    }
}
