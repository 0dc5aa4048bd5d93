/*
 * Builds an S3 transfer configuration from the COS_ENDPOINT, COS_REGION, COS_SECRET_ID and
 * COS_SECRET_KEY environment variables. It then runs a round trip through COSUtils.
 */
package com.valbelix.tools.utils

import java.net.URI
import java.nio.file.Paths
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.transfer.s3.S3ClientConfiguration

// Example: uploads args[0] to key args[1] of COS_BUCKET, downloads it to args[2], prints both ETags.
fun main(args: Array<String>) {
    val env = System.getenv()
    val clientConfiguration = S3ClientConfiguration.builder()
        .endpointOverride(URI(env["COS_ENDPOINT"]))
        .region(Region.of(env["COS_REGION"]))
        .credentialsProvider { AwsBasicCredentials.create(env["COS_SECRET_ID"], env["COS_SECRET_KEY"]) }
        .build()
    println(COSUtils.fileUpload(clientConfiguration, env["COS_BUCKET"], Paths.get(args[0]), args[1]))
    // This runs only after the upload call returns, so it reads back the object just written under
    // args[1].
    println(COSUtils.fileDownload(clientConfiguration, env["COS_BUCKET"], args[2], args[1]))
}
